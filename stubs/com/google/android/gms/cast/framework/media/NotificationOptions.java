// Stand-in for the Cast framework's media notification options: the button actions, the indices
// of those shown in the compact view, and the skip step.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private List<String> actions;
    private int[] compatActionIndices;
    private long skipStepMs;

    public List<String> getActions() {
        return actions;
    }

    public int[] getCompatActionIndices() {
        return compatActionIndices;
    }

    public long getSkipStepMs() {
        return skipStepMs;
    }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            // Unchecked here; the Cast library throws IllegalArgumentException for over three
            // compact indices or any outside the actions.
            options.actions = actions;
            options.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
