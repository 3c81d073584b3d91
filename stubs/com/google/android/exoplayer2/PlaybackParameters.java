// Stand-in for the media player library's playback parameters: the speed.
package com.google.android.exoplayer2;

public class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        // No check that speed is positive, unlike the library.
        this.speed = speed;
    }
}
