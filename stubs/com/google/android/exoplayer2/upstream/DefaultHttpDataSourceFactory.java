// Stand-in for the media player library's HTTP data source factory: keeps user agent and request headers.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;

public class DefaultHttpDataSourceFactory {
    public final String userAgent;
    private final RequestProperties properties = new RequestProperties();

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    public RequestProperties getDefaultRequestProperties() {
        return properties;
    }

    /** Request headers sent by every source made from this factory. */
    public static class RequestProperties extends HashMap<String, String> {
        public void set(String name, String value) {
            put(name, value);
        }

        public void remove(String name) {
            super.remove(name);
        }
    }
}
