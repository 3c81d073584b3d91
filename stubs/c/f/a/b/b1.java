// Stand-in for the media player library's media metadata: keeps the title.
package c.f.a.b;

public class b1 {
    public final String title;

    b1(String title) {
        this.title = title;
    }

    public static class b_2 {
        private String title;

        public b_2 b(String title) {
            this.title = title;
            return this;
        }

        public b1 a() {
            return new b1(title);
        }
    }
}
