// Stand-in for the media player library's audio attributes: hands on to android.media.AudioAttributes.
package com.google.android.exoplayer2.audio;

public class AudioAttributes {
    public final android.media.AudioAttributes attributes;

    AudioAttributes(android.media.AudioAttributes attributes) {
        this.attributes = attributes;
    }

    public static class Builder {
        /**
         * Unset usage stays the platform default 0; the library's builder defaults to media, 1.
         */
        private final android.media.AudioAttributes.Builder builder = new android.media.AudioAttributes.Builder();

        /** Usage, e.g. 1 media. */
        public Builder setUsage(int usage) {
            builder.setUsage(usage);
            return this;
        }

        /** Content type, e.g. 2 music. */
        public Builder setContentType(int contentType) {
            builder.setContentType(contentType);
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(builder.build());
        }
    }
}
