// Stand-in for the media player library's player: keeps state, no decoding.
package c.f.a.b;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import c.f.a.b.a2.g1;
import c.f.a.b.b2.n;
import c.f.a.b.b2.q;
import c.f.a.b.k2.g0;
import c.f.a.b.k2.s;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class v1 implements l1 {
    /** Unset time: without decoding no item's length is known. */
    static final long UNSET = -9223372036854775807L;

    private final Looper looper = Looper.myLooper();
    private final List<l1.a_2> listeners = new ArrayList<>();
    private final List<q> audioListeners = new ArrayList<>();
    private s source;
    // The concatenated source's own list, so later adds, moves and removals show here.
    private List<g0> items = new ArrayList<>();
    // The current item is followed by identity, so a move keeps it current; idx is its last index.
    private g0 cur;
    private int idx;
    // Position at time `since` (elapsed real time); it advances with time × speed while playing.
    private long pos;
    private long since;
    private int state = 1;
    private boolean play;
    private float volume = 1f;
    private j1 params = new j1(1f);
    private final int audioSessionId;

    v1(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public static class b_2 {
        private final Context context;

        public b_2(Context context) {
            this.context = context;
        }

        /** The player gets its own audio session from the system. */
        public v1 w() {
            return new v1(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
        }
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void G0(s source) {
        this.source = source;
        idx = 0;
        cur = null;
        pos = 0;
    }

    /** Reads the source's items; a missing file or uri reports an error and goes idle, later on the looper. */
    public void p() {
        items = source == null ? new ArrayList<>() : source.sources;
        G();
        for (g0 g : items) {
            Uri uri = g.item.uri;
            if (uri == null || "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
                p0 error = new p0("Source error: cannot open " + uri, null);
                new Handler(looper).post(() -> {
                    set(1, play);
                    each(l -> l.q(error));
                });
                return;
            }
        }
        set(items.isEmpty() ? 4 : 3, play);
    }

    private void each(Consumer<l1.a_2> event) {
        for (l1.a_2 l : new ArrayList<>(listeners))
            event.accept(l);
    }

    /** Changes state and play-when-ready, freezing the position first, and tells the listeners. */
    private void set(int newState, boolean newPlay) {
        boolean wasPlaying = o();
        int oldState = state;
        boolean oldPlay = play;
        pos = H();
        since = SystemClock.elapsedRealtime();
        state = newState;
        play = newPlay;
        if (oldPlay != play)
            each(l -> l.H(play, 1));
        if (oldState != state)
            each(l -> l.G(state));
        if (wasPlaying != o())
            each(l -> l.Z(o()));
    }

    @Override
    public long B() {
        return UNSET;
    }

    @Override
    public int G() {
        int i = items.indexOf(cur);
        if (i >= 0)
            idx = i;
        else if (idx < items.size())
            cur = items.get(idx);
        return idx;
    }

    @Override
    public long H() {
        return o() ? pos + (long) ((SystemClock.elapsedRealtime() - since) * params.b) : pos;
    }

    @Override
    public int m() {
        return state;
    }

    /** Nothing is loaded ahead, so the buffered position is the position. */
    @Override
    public long n() {
        return H();
    }

    @Override
    public boolean o() {
        return state == 3 && play;
    }

    @Override
    public boolean t() {
        return play;
    }

    /** An item of unknown length counts as dynamic, and no length is known without decoding. */
    @Override
    public boolean z() {
        return G() < items.size() && B() == UNSET;
    }

    @Override
    public void h(boolean playWhenReady) {
        set(state, playWhenReady);
    }

    @Override
    public j1 e() {
        return params;
    }

    public void f(j1 p) {
        if (p.b == params.b)
            return;
        pos = H();
        since = SystemClock.elapsedRealtime();
        params = p;
        each(l -> l.d(p));
    }

    /** Seeks to a position in the given item; an ended player becomes ready again. */
    public void l(int index, long positionMs) {
        idx = index;
        cur = index < items.size() ? items.get(index) : null;
        pos = positionMs;
        since = SystemClock.elapsedRealtime();
        each(l -> l.i(1));
        if (state == 4 && cur != null)
            set(3, play);
    }

    public void K(long positionMs) {
        l(G(), positionMs);
    }

    public void I() {
        if (G() + 1 < items.size())
            l(idx + 1, 0);
    }

    /** Goes to the previous item, or to the start of the first one. */
    public void J() {
        l(G() > 0 ? idx - 1 : idx, 0);
    }

    public Looper D() {
        return looper;
    }

    public float v0() {
        return volume;
    }

    public void L0(float v) {
        volume = v;
        for (q l : new ArrayList<>(audioListeners))
            l.c(v);
    }

    public void F0(n attributes, boolean handleAudioFocus) {
        for (q l : new ArrayList<>(audioListeners))
            l.b(attributes);
    }

    /** The analytics listener has no callbacks, so nothing needs keeping. */
    public void p0(g1 listener) {
    }

    public void q0(q listener) {
        audioListeners.add(listener);
    }

    @Override
    public void x(l1.a_2 listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(l1.a_2 listener) {
        listeners.remove(listener);
    }
}
