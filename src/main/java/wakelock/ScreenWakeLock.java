/*
 * Reads and toggles the keep-screen-on flag of the window of the activity supplied through
 * setActivity. Both calls answer through the given result and report a no_activity error while no
 * activity is set. setKeepScreenOn changes the window only when the flag differs from the
 * requested mode.
 */
package wakelock;

import android.app.Activity;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodChannel;

public final class ScreenWakeLock {
	/**
	 * Null until setActivity is called; setting it back to null makes both calls report
	 * no_activity.
	 */
	private Activity activity;

	private final boolean isKeepScreenOnSet() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	public final void getKeepScreenOn(MethodChannel.Result result) {
		if (this.activity == null) {
			NoActivityReporter.reportNoActivity(result);
		} else {
			result.success(this.isKeepScreenOnSet());
		}

	}

	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	public final void setKeepScreenOn(boolean mode, MethodChannel.Result result) {
		Activity current = this.activity;
		if (current == null) {
			NoActivityReporter.reportNoActivity(result);
		} else {
			boolean isKeepScreenOnSet = this.isKeepScreenOnSet();
			if (mode) {
				if (!isKeepScreenOnSet) {
					current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} else if (isKeepScreenOnSet) {
				current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			result.success(null);
		}

	}
}
