// Stand-in for the media player library's player: keeps state, no decoding.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SimpleExoPlayer implements Player {
    /** Unset time: without decoding no item's length is known. */
    static final long UNSET = -9223372036854775807L;

    private final Looper looper = Looper.myLooper();
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<AudioListener> audioListeners = new ArrayList<>();
    private ConcatenatingMediaSource source;
    // The concatenated source's own list, so later adds, moves and removals show here.
    private List<MediaSource> items = new ArrayList<>();
    // The current item is followed by identity, so a move keeps it current; idx is its last index.
    private MediaSource cur;
    private int idx;
    // Position at time `since` (elapsed real time); it advances with time × speed while playing.
    private long pos;
    private long since;
    private int state = 1;
    private boolean play;
    private float volume = 1f;
    private PlaybackParameters params = new PlaybackParameters(1f);
    private final int audioSessionId;

    SimpleExoPlayer(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** The player gets its own audio session from the system. */
        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
        }
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void setMediaSource(ConcatenatingMediaSource source) {
        this.source = source;
        idx = 0;
        cur = null;
        pos = 0;
    }

    /** Reads the source's items; a missing file or uri reports an error and goes idle, later on the looper. */
    public void prepare() {
        // With no failing item the player goes straight to ready, or ended for an empty list,
        // skipping the buffering state the library passes through first.
        items = source == null ? new ArrayList<>() : source.sources;
        getCurrentWindowIndex();
        for (MediaSource g : items) {
            Uri uri = g.item.uri;
            // Only a null uri or a missing local file fails here; the library also reports media
            // it cannot read or parse, found while loading.
            if (uri == null || "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
                ExoPlaybackException error = new ExoPlaybackException("Source error: cannot open " + uri, null);
                new Handler(looper).post(() -> {
                    set(1, play);
                    each(l -> l.onPlayerError(error));
                });
                return;
            }
        }
        set(items.isEmpty() ? 4 : 3, play);
    }

    private void each(Consumer<Player.Listener> event) {
        for (Player.Listener l : new ArrayList<>(listeners))
            event.accept(l);
    }

    /** Changes state and play-when-ready, freezing the position first, and tells the listeners. */
    private void set(int newState, boolean newPlay) {
        boolean wasPlaying = isPlaying();
        int oldState = state;
        boolean oldPlay = play;
        pos = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        state = newState;
        play = newPlay;
        if (oldPlay != play)
            each(l -> l.onPlayWhenReadyChanged(play, 1));
        if (oldState != state)
            each(l -> l.onPlaybackStateChanged(state));
        if (wasPlaying != isPlaying())
            each(l -> l.onIsPlayingChanged(isPlaying()));
    }

    @Override
    public long getDuration() {
        return UNSET;
    }

    @Override
    public int getCurrentWindowIndex() {
        int i = items.indexOf(cur);
        if (i >= 0)
            idx = i;
        else if (idx < items.size())
            cur = items.get(idx);
        return idx;
    }

    @Override
    public long getCurrentPosition() {
        return isPlaying() ? pos + (long) ((SystemClock.elapsedRealtime() - since) * params.speed) : pos;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    /** Nothing is loaded ahead, so the buffered position is the position. */
    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return state == 3 && play;
    }

    @Override
    public boolean getPlayWhenReady() {
        return play;
    }

    /** An item of unknown length counts as dynamic, and no length is known without decoding. */
    @Override
    public boolean isCurrentWindowDynamic() {
        return getCurrentWindowIndex() < items.size() && getDuration() == UNSET;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        set(state, playWhenReady);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return params;
    }

    public void setPlaybackParameters(PlaybackParameters p) {
        if (p.speed == params.speed)
            return;
        pos = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        params = p;
        each(l -> l.onPlaybackParametersChanged(p));
    }

    /** Seeks to a position in the given item; an ended player becomes ready again. */
    public void seekTo(int index, long positionMs) {
        idx = index;
        // An index past the end is accepted and leaves no current item; the library throws
        // IllegalSeekPositionException unless the list is empty.
        cur = index < items.size() ? items.get(index) : null;
        pos = positionMs;
        since = SystemClock.elapsedRealtime();
        each(l -> l.onPositionDiscontinuity(1));
        if (state == 4 && cur != null)
            set(3, play);
    }

    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    public void next() {
        if (getCurrentWindowIndex() + 1 < items.size())
            seekTo(idx + 1, 0);
    }

    /** Goes to the previous item, or to the start of the first one. */
    public void previous() {
        seekTo(getCurrentWindowIndex() > 0 ? idx - 1 : idx, 0);
    }

    public Looper getApplicationLooper() {
        return looper;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float v) {
        // Stores any value and always notifies; the library clamps the volume to 0..1 and returns
        // early when it is unchanged.
        volume = v;
        for (AudioListener l : new ArrayList<>(audioListeners))
            l.onVolumeChanged(v);
    }

    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        // The attributes are not kept and handleAudioFocus is ignored, whereas the library stores
        // them and manages audio focus when asked.
        for (AudioListener l : new ArrayList<>(audioListeners))
            l.onAudioAttributesChanged(attributes);
    }

    /** The analytics listener has no callbacks, so nothing needs keeping. */
    public void addAnalyticsListener(AnalyticsListener listener) {
    }

    public void addAudioListener(AudioListener listener) {
        audioListeners.add(listener);
    }

    @Override
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }
}
