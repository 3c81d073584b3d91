// Stand-in for the media library's browser service base: a Service whose subclass answers browse requests.
package androidx.media;

import android.app.Service;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

public abstract class MediaBrowserServiceCompat extends Service {
    public abstract BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints);

    public abstract void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result);

    public static final class BrowserRoot {
    }

    public static class Result<T> {
    }
}
