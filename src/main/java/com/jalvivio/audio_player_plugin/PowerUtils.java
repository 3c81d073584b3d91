/*
 * Static helpers that each fetch the PowerManager system service from the given Context and ask it
 * one question: power-save mode, device idle (Doze) mode, or whether a package is exempt from
 * battery optimizations.
 */
package com.jalvivio.audio_player_plugin;

import android.content.Context;
import android.os.PowerManager;

/**
 * Power state reads for the play log.
 */
class PowerUtils {
    static boolean isPowerSaveMode(Context context) {
        return powerManager(context).isPowerSaveMode();
    }

    static boolean isDozeMode(Context context) {
        return powerManager(context).isDeviceIdleMode();
    }

    static boolean isWhitelisted(Context context, String packageName) {
        return powerManager(context).isIgnoringBatteryOptimizations(packageName);
    }

    private static PowerManager powerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }
}
