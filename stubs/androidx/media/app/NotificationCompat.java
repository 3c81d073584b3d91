// Stand-in for the media library's notification media style: an android.app.Notification.MediaStyle.
package androidx.media.app;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationCompat {
    public static class MediaStyle extends Notification.MediaStyle {
        /** Attaches the media session (none when the token is null). */
        public NotificationCompat.MediaStyle setMediaSession(MediaSessionCompat.Token token) {
            setMediaSession(token == null ? null : token.token);
            return this;
        }

        /** Indices of the actions shown in the compact view. */
        public NotificationCompat.MediaStyle setShowActionsInCompactView(int... actions) {
            super.setShowActionsInCompactView(actions);
            return this;
        }
    }
}
