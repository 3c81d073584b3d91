// Stand-in for the media player library's analytics listener (no callbacks are used).
package com.google.android.exoplayer2.analytics;

public interface AnalyticsListener {
}
