// Stand-in for the support library's media metadata: hands on to android.media.MediaMetadata.
package android.support.v4.media;

import android.media.MediaMetadata;

public class MediaMetadataCompat {
    public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;
    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
    public static final String METADATA_KEY_DISPLAY_TITLE = MediaMetadata.METADATA_KEY_DISPLAY_TITLE;
    public static final String METADATA_KEY_DISPLAY_SUBTITLE = MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE;
    public static final String METADATA_KEY_ALBUM = MediaMetadata.METADATA_KEY_ALBUM;
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_AUTHOR = MediaMetadata.METADATA_KEY_AUTHOR;
    public static final String METADATA_KEY_MEDIA_ID = MediaMetadata.METADATA_KEY_MEDIA_ID;
    public static final String METADATA_KEY_DISPLAY_ICON_URI = MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI;
    public static final String METADATA_KEY_ART_URI = MediaMetadata.METADATA_KEY_ART_URI;
    public static final String METADATA_KEY_ALBUM_ART_URI = MediaMetadata.METADATA_KEY_ALBUM_ART_URI;

    public final MediaMetadata metadata;

    MediaMetadataCompat(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public static class Builder {
        private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

        public Builder putLong(String key, long value) {
            builder.putLong(key, value);
            return this;
        }

        /** Puts a string. */
        public Builder putString(String key, String value) {
            builder.putString(key, value);
            return this;
        }

        public MediaMetadataCompat build() {
            return new MediaMetadataCompat(builder.build());
        }
    }
}
