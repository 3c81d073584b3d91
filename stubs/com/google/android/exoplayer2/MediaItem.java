// Stand-in for the media player library's media item: a uri and its metadata.
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {
    public final Uri uri;
    public final MediaMetadata metadata;

    MediaItem(Uri uri, MediaMetadata metadata) {
        this.uri = uri;
        this.metadata = metadata;
    }

    public static class Builder {
        private Uri uri;
        private MediaMetadata metadata;

        public MediaItem.Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public MediaItem.Builder setMediaMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaItem build() {
            // Unset metadata stays null here; the library substitutes an empty metadata object.
            return new MediaItem(uri, metadata);
        }
    }
}
