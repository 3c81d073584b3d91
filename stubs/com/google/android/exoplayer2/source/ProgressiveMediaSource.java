// Stand-in for the media player library's progressive media source.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;

public class ProgressiveMediaSource extends MediaSource {
    ProgressiveMediaSource(Object factory, MediaItem item) {
        super(factory, item);
    }

    public static class Factory {
        private final Object factory;

        /**
         * Accepts any Object, unlike the library's Factory, which requires a DataSource.Factory.
         */
        public Factory(Object dataSourceFactory) {
            factory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem item) {
            return new ProgressiveMediaSource(factory, item);
        }
    }
}
