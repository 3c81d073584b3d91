// Stand-in for play services' security provider installer.
package c.f.a.c.h;

import android.content.Context;

import com.google.android.gms.common.g_2;
import com.google.android.gms.common.h_2;

public class a_2 {
    /** The platform's own security provider is used, so there is nothing to install. */
    public static void a(Context context) throws h_2, g_2 {
    }
}
