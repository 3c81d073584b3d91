// Stand-in for the media player library's media source: keeps its data source factory and media item.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/**
 * An abstract class here; the library's is an interface.
 */
public abstract class MediaSource {
    public final Object factory;
    public final MediaItem item;

    protected MediaSource(Object factory, MediaItem item) {
        this.factory = factory;
        this.item = item;
    }
}
