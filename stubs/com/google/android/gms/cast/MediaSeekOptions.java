// Stand-in for the Cast library's seek request: the position to seek to, in ms.
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private long position;

    public long getPosition() {
        return position;
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) {
            options.position = position;
            return this;
        }

        public MediaSeekOptions build() {
            return options;
        }
    }
}
