/*
 * Writes debug lines to the Android log only when the shared PlayerConfig's logEnabled flag is
 * set, each prefixed with the calling thread's id; error() logs regardless of the flag.
 */
package com.jalvivio.audio_player_plugin;

import android.util.Log;

public class AudioLog {

    static PlayerConfig state = new PlayerConfig();

    static void debug(String content, Object... arg) {
        if (state.logEnabled) {
            String log;
            String logFormat;
            // Formats only when arguments are given, so a bare message containing % is logged as
            // is.
            if (arg != null && arg.length != 0) {
                logFormat = String.format(content, arg);
                log = String.format("%d %s", Thread.currentThread().getId(), logFormat);
            } else {
                log = String.format("%d %s", Thread.currentThread().getId(), content);
            }

            Log.i("AudioService", log);
        }
    }

    static void error(String msg, Throwable e) {
        Log.e("AudioService", msg,e);
    }
}
