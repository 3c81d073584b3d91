// Stand-in for the media player library's progressive media source.
package c.f.a.b.k2;

import c.f.a.b.a1;

public class l0 extends g0 {
    l0(Object factory, a1 item) {
        super(factory, item);
    }

    public static class b_2 {
        private final Object factory;

        public b_2(Object dataSourceFactory) {
            factory = dataSourceFactory;
        }

        public l0 a(a1 item) {
            return new l0(factory, item);
        }
    }
}
