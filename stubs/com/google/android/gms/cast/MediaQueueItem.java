// Stand-in for the Cast library's queue item: a media entry of the receiver's queue. Items built
// by a sender have no id (0); the receiver makes its own copy with an id when it queues one.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;
    private final int itemId;

    public MediaQueueItem(MediaInfo media, int itemId) {
        this.media = media;
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            // Null media is kept here; the Cast library throws IllegalArgumentException for it.
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media, 0);
        }
    }
}
