// Stand-in for the media player library's track selections (a type in a listener signature only).
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
