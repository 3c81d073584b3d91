// Stand-in for the media player library's media source: keeps its data source factory and media item.
package c.f.a.b.k2;

import c.f.a.b.a1;

public abstract class g0 {
    public final Object factory;
    public final a1 item;

    protected g0(Object factory, a1 item) {
        this.factory = factory;
        this.item = item;
    }
}
