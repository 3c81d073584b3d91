// Stand-in for the media player library's util: builds the user agent.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Util {
    /** "name/version (Linux; Android release)". */
    public static String getUserAgent(Context context, String name) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        // The library also appends its own version after the parenthesis.
        return name + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
