/*
 * Answers a method call with the "no_activity" error, used when no activity is attached.
 */
package wakelock;

import io.flutter.plugin.common.MethodChannel;

public final class NoActivityReporter {
	public static final void reportNoActivity(MethodChannel.Result result) {
		result.error("no_activity", "wakelock requires a foreground activity", null);
	}
}
