// Stand-in for the media player library's file data source.
package com.google.android.exoplayer2.upstream;

public class x {
    /** File data source factory: local files need no settings. */
    public static class a_2 {
    }
}
