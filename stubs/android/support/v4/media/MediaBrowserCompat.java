// Stand-in for the support library's media browser: only its MediaItem type is used.
package android.support.v4.media;

public class MediaBrowserCompat {
    public static class MediaItem {
    }
}
