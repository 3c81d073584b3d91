// Stand-in for the media player library's HTTP data source factory: keeps user agent and request headers.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;

public class v {
    public final String userAgent;
    private final RequestProperties properties = new RequestProperties();

    public v(String userAgent) {
        this.userAgent = userAgent;
    }

    public RequestProperties c() {
        return properties;
    }

    /** Request headers sent by every source made from this factory. */
    public static class RequestProperties extends HashMap<String, String> {
        public void c(String name, String value) {
            put(name, value);
        }

        public void b(String name) {
            remove(name);
        }
    }
}
