// Stand-in for the support library's permission check: hands on to the framework.
package support.core.content;

import android.content.Context;

public final class PermissionChecks {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
