// Stand-in for the media player library's player interface and its event listener.
package c.f.a.b;

import c.f.a.b.k2.t0;
import c.f.a.b.m2.l;

public interface l1 {
    /** Duration of the current item in ms, or the unset-time value. */
    long B();

    /** Index of the current item. */
    int G();

    /** Position in the current item, ms. */
    long H();

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    int m();

    /** Buffered position, ms. */
    long n();

    /** Whether it is playing: ready and play-when-ready. */
    boolean o();

    /** Play-when-ready. */
    boolean t();

    /** Whether the current item is dynamic (open-ended). */
    boolean z();

    void h(boolean playWhenReady);

    j1 e();

    void x(a_2 listener);

    void removeListener(a_2 listener);

    /** Player events; every callback defaults to doing nothing. */
    interface a_2 {
        default void G(int state) {
        }

        default void Z(boolean isPlaying) {
        }

        default void P(boolean shuffleModeEnabled) {
        }

        default void y(int repeatMode) {
        }

        default void d(j1 playbackParameters) {
        }

        default void H(boolean playWhenReady, int reason) {
        }

        default void L(t0 trackGroups, l trackSelections) {
        }

        default void i(int reason) {
        }

        default void q(p0 error) {
        }
    }
}
