// Stand-in for the media player library's player interface and its event listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    /** Duration of the current item in ms, or the unset-time value. */
    long getDuration();

    /** Index of the current item. */
    int getCurrentWindowIndex();

    /** Position in the current item, ms. */
    long getCurrentPosition();

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    int getPlaybackState();

    /** Buffered position, ms. */
    long getBufferedPosition();

    /** Whether it is playing: ready and play-when-ready. */
    boolean isPlaying();

    /** Play-when-ready. */
    boolean getPlayWhenReady();

    /** Whether the current item is dynamic (open-ended). */
    boolean isCurrentWindowDynamic();

    void setPlayWhenReady(boolean playWhenReady);

    PlaybackParameters getPlaybackParameters();

    void addListener(Player.Listener listener);

    void removeListener(Player.Listener listener);

    /** Player events; every callback defaults to doing nothing. */
    interface Listener {
        default void onPlaybackStateChanged(int state) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
