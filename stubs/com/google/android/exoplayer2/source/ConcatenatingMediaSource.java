// Stand-in for the media player library's concatenating media source: an ordered list of sources.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource {
    public final List<MediaSource> sources = new ArrayList<>();

    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }

    public void moveMediaSource(int from, int to) {
        sources.add(to, sources.remove(from));
    }

    public void removeMediaSource(int index) {
        sources.remove(index);
    }

    public void clear() {
        sources.clear();
    }
}
