// Stand-in for the media player library's file data source.
package com.google.android.exoplayer2.upstream;

public class FileDataSource {
    /** File data source factory: local files need no settings. */
    public static class Factory {
    }
}
