// Stand-in for the multidex installer: on API 21 and later the runtime loads every dex file
// itself, so there is nothing to install.
package support.dex;

import android.content.Context;

public final class DexInstaller {
    public static void install(Context context) {
    }
}
