// Stand-in for the media player library's track groups (a type in a listener signature only).
package c.f.a.b.k2;

public class t0 {
}
