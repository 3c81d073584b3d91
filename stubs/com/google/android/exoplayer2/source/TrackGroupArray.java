// Stand-in for the media player library's track groups (a type in a listener signature only).
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
