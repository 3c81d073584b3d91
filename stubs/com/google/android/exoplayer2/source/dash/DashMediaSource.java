// Stand-in for the media player library's DASH media source.
package com.google.android.exoplayer2.source.dash;

import c.f.a.b.a1;
import c.f.a.b.k2.g0;

public class DashMediaSource extends g0 {
    DashMediaSource(Object factory, a1 item) {
        super(factory, item);
    }

    public static class Factory {
        private final Object factory;

        public Factory(Object dataSourceFactory) {
            factory = dataSourceFactory;
        }

        public DashMediaSource b(a1 item) {
            return new DashMediaSource(factory, item);
        }
    }
}
