// Stand-in for the media player library's audio attributes: hands on to android.media.AudioAttributes.
package c.f.a.b.b2;

import android.media.AudioAttributes;

public class n {
    public final AudioAttributes attributes;

    n(AudioAttributes attributes) {
        this.attributes = attributes;
    }

    public static class b_2 {
        private final AudioAttributes.Builder builder = new AudioAttributes.Builder();

        /** Usage, e.g. 1 media. */
        public b_2 c(int usage) {
            builder.setUsage(usage);
            return this;
        }

        /** Content type, e.g. 2 music. */
        public b_2 b(int contentType) {
            builder.setContentType(contentType);
            return this;
        }

        public n a() {
            return new n(builder.build());
        }
    }
}
