// Stand-in for the media player library's media session connector: joins a MediaSession to the player.
package c.f.a.b.f2.a;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import c.f.a.b.j0;
import c.f.a.b.l1;

import java.util.function.Function;

public class a_2 {
    private final MediaSession session;
    private final j0 dispatcher = new j0();
    private Function<l1, MediaMetadataCompat> metadataProvider;
    private k_2 navigator;
    private l1 player;
    private l1.a_2 listener;
    // Item index last told to the navigator.
    private int index = -1;

    public a_2(MediaSessionCompat mediaSession) {
        session = mediaSession.session;
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                player.h(true);
            }

            @Override
            public void onPause() {
                player.h(false);
            }

            @Override
            public void onSkipToNext() {
                navigator.i(player, dispatcher);
            }

            @Override
            public void onSkipToPrevious() {
                navigator.n(player, dispatcher);
            }

            @Override
            public void onSkipToQueueItem(long id) {
                navigator.f(player, dispatcher, id);
            }

            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                navigator.b(player, dispatcher, command, args, cb);
            }
        });
    }

    public void J(Function<l1, MediaMetadataCompat> provider) {
        metadataProvider = provider;
    }

    public void L(k_2 queueNavigator) {
        navigator = queueNavigator;
    }

    /**
     * Attaches the player: its state, position and item changes then reach the session. Null
     * detaches the one attached before.
     */
    public void K(l1 p) {
        if (player != null) {
            player.removeListener(listener);
        }
        player = p;
        if (p == null) {
            return;
        }
        p.x(listener = new l1.a_2() {
            @Override
            public void G(int state) {
                update();
            }

            @Override
            public void Z(boolean isPlaying) {
                update();
            }

            @Override
            public void i(int reason) {
                update();
            }
        });
        navigator.q(p);
        update();
    }

    private void update() {
        if (player.G() != index) {
            index = player.G();
            navigator.d(player);
            E();
        }
        F();
    }

    /** Pushes the provider's metadata to the session. */
    public void E() {
        session.setMetadata(metadataProvider.apply(player).metadata);
    }

    /** Pushes the player's playback state to the session. */
    public void F() {
        int s = player.m();
        int state = s == 2 ? PlaybackState.STATE_BUFFERING
                : s == 3 ? (player.o() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED)
                : s == 4 ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_NONE;
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(state, player.H(), player.e().b)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | navigator.p(player))
                .setActiveQueueItemId(navigator.s(player))
                .build());
    }

    /** Queue navigator: handles commands, skips and queue state for the session. */
    public interface k_2 {
        boolean b(l1 player, j0 controlDispatcher, String command, Bundle extras, ResultReceiver cb);

        void n(l1 player, j0 controlDispatcher);

        void i(l1 player, j0 controlDispatcher);

        void f(l1 player, j0 controlDispatcher, long id);

        /** The item list changed. */
        void q(l1 player);

        /** The current item changed. */
        void d(l1 player);

        /** Supported queue actions (PlaybackState action flags). */
        long p(l1 player);

        long s(l1 player);
    }
}
