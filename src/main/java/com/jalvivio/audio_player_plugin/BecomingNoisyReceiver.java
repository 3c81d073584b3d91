/*
 * Listens for the system broadcast sent when audio output is about to become noisy, such as
 * headphones being unplugged, and then calls AudioService.sendPauseCommand.
 */
package com.jalvivio.audio_player_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class BecomingNoisyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AudioLog.debug("BecomingNoisyReceiver onreceive");
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            AudioService.sendPauseCommand(context);
        }
    }
}
