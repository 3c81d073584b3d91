// Stand-in for the support library's media session: wraps an android.media.session.MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    public final MediaSession session;

    private MediaSessionCompat(MediaSession session) {
        this.session = session;
    }

    public static MediaSessionCompat fromMediaSession(Context context, MediaSession session) {
        return new MediaSessionCompat(session);
    }

    public void release() {
        session.release();
    }

    public Token getSessionToken() {
        return new Token(session.getSessionToken());
    }

    public static final class Token {
        public final MediaSession.Token token;

        Token(MediaSession.Token token) {
            this.token = token;
        }
    }
}
