// Stand-in for the media player library's control dispatcher, handed to queue navigators.
package com.google.android.exoplayer2;

/**
 * An empty class here; the library's is an interface.
 */
public class ControlDispatcher {
}
