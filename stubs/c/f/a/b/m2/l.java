// Stand-in for the media player library's track selections (a type in a listener signature only).
package c.f.a.b.m2;

public class l {
}
