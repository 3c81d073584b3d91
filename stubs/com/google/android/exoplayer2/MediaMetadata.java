// Stand-in for the media player library's media metadata: keeps the title.
package com.google.android.exoplayer2;

public class MediaMetadata {
    public final String title;

    MediaMetadata(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public MediaMetadata.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(title);
        }
    }
}
