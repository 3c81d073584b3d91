// Stand-in for the media player library's control dispatcher, handed to queue navigators.
package c.f.a.b;

public class j0 {
}
