// Stand-in for the media player library's DASH media source.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;

public class DashMediaSource extends MediaSource {
    DashMediaSource(Object factory, MediaItem item) {
        super(factory, item);
    }

    public static class Factory {
        private final Object factory;

        /**
         * Any Object is accepted here; the library's Factory requires a DataSource.Factory.
         */
        public Factory(Object dataSourceFactory) {
            factory = dataSourceFactory;
        }

        public DashMediaSource createMediaSource(MediaItem item) {
            return new DashMediaSource(factory, item);
        }
    }
}
