// Stand-in for the Cast library's media description: carries the stream url, stream type,
// content type, custom data and metadata that a sender hands to the receiver device.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private String url;
    private int streamType;
    private String contentType;
    private JSONObject customData;
    private MediaMetadata metadata;

    /**
     * Only metadata and custom data can be read back here; the library also has getters for the
     * content id, stream type and content type.
     */
    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder(String url) {
            info.url = url;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
