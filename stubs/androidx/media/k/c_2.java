// Stand-in for the media library's notification media style: an android.app.Notification.MediaStyle.
package androidx.media.k;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

public class c_2 extends Notification.MediaStyle {
    /** Attaches the media session (none when the token is null). */
    public c_2 r(MediaSessionCompat.Token token) {
        setMediaSession(token == null ? null : token.token);
        return this;
    }

    /** Indices of the actions shown in the compact view. */
    public c_2 s(int... actions) {
        setShowActionsInCompactView(actions);
        return this;
    }
}
