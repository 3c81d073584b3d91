// Stand-in for the media player library's concatenating media source: an ordered list of sources.
package c.f.a.b.k2;

import java.util.ArrayList;
import java.util.List;

public class s {
    public final List<g0> sources = new ArrayList<>();

    public void P(g0 source) {
        sources.add(source);
    }

    public void l0(int from, int to) {
        sources.add(to, sources.remove(from));
    }

    public void p0(int index) {
        sources.remove(index);
    }

    public void U() {
        sources.clear();
    }
}
