// Stand-in for the media player library's media session connector: joins a MediaSession to the player.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;

import java.util.function.Function;

public class MediaSessionConnector {
    private final MediaSessionCompat session;
    private final ControlDispatcher dispatcher = new ControlDispatcher();
    private Function<Player, MediaMetadataCompat> metadataProvider;
    private MediaSessionConnector.QueueNavigator navigator;
    private Player player;
    private Player.Listener listener;
    // Item index last told to the navigator.
    private int index = -1;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        session = mediaSession;
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // No player check: a play command before setPlayer fails here, whereas the library
                // ignores commands while no player is attached.
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPause() {
                player.setPlayWhenReady(false);
            }

            @Override
            public void onSkipToNext() {
                navigator.onSkipToNext(player, dispatcher);
            }

            @Override
            public void onSkipToPrevious() {
                navigator.onSkipToPrevious(player, dispatcher);
            }

            @Override
            public void onSkipToQueueItem(long id) {
                navigator.onSkipToQueueItem(player, dispatcher, id);
            }

            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                navigator.onCommand(player, dispatcher, command, args, cb);
            }
        });
    }

    public void setMediaMetadataProvider(Function<Player, MediaMetadataCompat> provider) {
        metadataProvider = provider;
    }

    public void setQueueNavigator(MediaSessionConnector.QueueNavigator queueNavigator) {
        navigator = queueNavigator;
    }

    /**
     * Attaches the player: its state, position and item changes then reach the session. Null
     * detaches the one attached before.
     */
    public void setPlayer(Player p) {
        if (player != null) {
            player.removeListener(listener);
        }
        player = p;
        if (p == null) {
            return;
        }
        // Only these three events are watched, so item list changes after attaching never reach
        // navigator.onTimelineChanged; the library calls it on every timeline change.
        p.addListener(listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                update();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                update();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                update();
            }
        });
        navigator.onTimelineChanged(p);
        update();
    }

    private void update() {
        if (player.getCurrentWindowIndex() != index) {
            index = player.getCurrentWindowIndex();
            navigator.onCurrentWindowIndexChanged(player);
            invalidateMediaSessionMetadata();
        }
        invalidateMediaSessionPlaybackState();
    }

    /** Pushes the provider's metadata to the session. */
    public void invalidateMediaSessionMetadata() {
        // Needs setMediaMetadataProvider first; the library falls back to a default provider.
        session.setMetadata(metadataProvider.apply(player));
    }

    /** Pushes the player's playback state to the session. */
    public void invalidateMediaSessionPlaybackState() {
        int s = player.getPlaybackState();
        int state = s == 2 ? PlaybackStateCompat.STATE_BUFFERING
                : s == 3 ? (player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED)
                : s == 4 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        // Offers play and pause in every state; the library works its action set out from the
        // player and its enabled features.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | navigator.getSupportedQueueNavigatorActions(player))
                .setActiveQueueItemId(navigator.getActiveQueueItemId(player))
                .build());
    }

    /** Queue navigator: handles commands, skips and queue state for the session. */
    public interface QueueNavigator {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, Bundle extras, ResultReceiver cb);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);

        void onSkipToQueueItem(Player player, ControlDispatcher controlDispatcher, long id);

        /** The item list changed. */
        void onTimelineChanged(Player player);

        /** The current item changed. */
        void onCurrentWindowIndexChanged(Player player);

        /** Supported queue actions (PlaybackStateCompat action flags). */
        long getSupportedQueueNavigatorActions(Player player);

        long getActiveQueueItemId(Player player);
    }
}
