// Stand-in for the media player library's media item: a uri and its metadata.
package c.f.a.b;

import android.net.Uri;

public class a1 {
    public final Uri uri;
    public final b1 metadata;

    a1(Uri uri, b1 metadata) {
        this.uri = uri;
        this.metadata = metadata;
    }

    public static class c_2 {
        private Uri uri;
        private b1 metadata;

        public c_2 j(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public c_2 e(b1 metadata) {
            this.metadata = metadata;
            return this;
        }

        public a1 a() {
            return new a1(uri, metadata);
        }
    }
}
