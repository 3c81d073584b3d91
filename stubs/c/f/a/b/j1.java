// Stand-in for the media player library's playback parameters: the speed.
package c.f.a.b;

public class j1 {
    public final float b;

    public j1(float speed) {
        b = speed;
    }
}
