// Stand-in for the media player library's audio listener.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.audio.AudioAttributes;

public interface AudioListener {
    default void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    default void onVolumeChanged(float volume) {
    }
}
