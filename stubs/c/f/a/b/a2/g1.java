// Stand-in for the media player library's analytics listener (no callbacks are used).
package c.f.a.b.a2;

public interface g1 {
}
