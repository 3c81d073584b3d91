// Stand-in for the multidex installer: on API 21 and later the runtime loads every dex file
// itself, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
