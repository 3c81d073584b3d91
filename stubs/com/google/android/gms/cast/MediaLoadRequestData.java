// Stand-in for the Cast library's load request: the queue to load, the position to start at (ms)
// and whether to play at once.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaQueueData queueData;
    private boolean autoplay = true;
    private long currentTime;

    public MediaQueueData getQueueData() {
        return queueData;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public static class Builder {
        private final MediaLoadRequestData request = new MediaLoadRequestData();

        public Builder setQueueData(MediaQueueData queueData) {
            request.queueData = queueData;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            request.currentTime = currentTime;
            return this;
        }

        public Builder setAutoplay(boolean autoplay) {
            request.autoplay = autoplay;
            return this;
        }

        public MediaLoadRequestData build() {
            return request;
        }
    }
}
