// Stand-in for the media player library's audio listener.
package c.f.a.b.b2;

public interface q {
    default void b(n audioAttributes) {
    }

    default void c(float volume) {
    }
}
