// Stand-in for the support library's activity helper: m() requests permissions through the
// framework.
package androidx.core.app;

import android.app.Activity;

public final class a_2 {
    public static void m(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
