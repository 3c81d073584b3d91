// Stand-in for the media player library's util: builds the user agent.
package c.f.a.b.n2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class m0 {
    /** "name/version (Linux; Android release)". */
    public static String h0(Context context, String name) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        return name + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
