// Stand-in for the media player library's playback error.
package c.f.a.b;

public class p0 extends Exception {
    public p0(String message, Throwable cause) {
        super(message, cause);
    }
}
