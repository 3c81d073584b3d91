/*
 * Builds the Cast framework configuration. It sets a media notification with previous, play/pause,
 * next and stop-casting buttons, a fixed receiver application id and resumption of saved sessions,
 * and adds no extra session providers.
 */
package com.jalvivio.audio_player_plugin;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // Positions in this list are what the compact indices point to: 0 previous, 1 play/pause,
        // 2 next, 3 stop casting, so reordering it changes the compact buttons.
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add("com.google.android.gms.cast.framework.action.SKIP_PREV");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.SKIP_NEXT");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // Compact view shows "play/pause" and "stop casting"
        int[] compactButtonActionsIndices = new int[] {1, 3};

        // setSkipStepMs takes milliseconds, so 30000 gives a 30 second skip step.
        NotificationOptions mediaOptions = new NotificationOptions.Builder()
            .setActions(buttonActions, compactButtonActionsIndices)
            .setSkipStepMs(30000)
            .build();
        CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
            .setNotificationOptions(mediaOptions)
            .build();
        return new CastOptions.Builder()
            .setCastMediaOptions(castMediaOptions)
            .setReceiverApplicationId("CC1AD845")
            .setResumeSavedSession(true)
            .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // An empty list adds no session providers beyond the framework's own.
        return java.util.Collections.emptyList();
    }
}
