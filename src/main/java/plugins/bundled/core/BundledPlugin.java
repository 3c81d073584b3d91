/*
 * Flutter plugin that registers a "wakelock" MethodChannel when attached to the engine and routes
 * its two method names to a single ScreenWakeLock, which sends the replies through the result it
 * is given. The activity callbacks come in pairs: every attach or reattach passes the new
 * activity, and every detach passes null.
 */
package plugins.bundled.core;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import wakelock.ScreenWakeLock;

/**
 * Owns the keep-screen-on part: answers the "wakelock" channel through one ScreenWakeLock that
 * holds the current activity, or null while none is attached.
 */
public final class BundledPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
	private final ScreenWakeLock wakeLock = new ScreenWakeLock();

	@Override
	public void onAttachedToEngine(FlutterPluginBinding binding) {
		// The channel object is not stored, so onDetachedFromEngine has nothing to clear.
		new MethodChannel(binding.getBinaryMessenger(), "wakelock").setMethodCallHandler(this);
	}

	@Override
	public void onDetachedFromEngine(FlutterPluginBinding binding) {
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		switch (call.method) {
			case "getKeepScreenOn":
				wakeLock.getKeepScreenOn(result);
				break;
			case "setKeepScreenOn":
				// The arguments are cast to Boolean, so a non-Boolean argument throws
				// ClassCastException before the wake lock sees it, while null passes through as
				// is.
				wakeLock.setKeepScreenOn((Boolean) call.arguments, result);
				break;
			default:
				// Any other method name is answered as not implemented on the Dart side.
				result.notImplemented();
		}
	}

	@Override
	public void onAttachedToActivity(ActivityPluginBinding binding) {
		wakeLock.setActivity(binding.getActivity());
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		// During a configuration change the activity is cleared until reattach supplies the
		// recreated one.
		wakeLock.setActivity(null);
	}

	@Override
	public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
		wakeLock.setActivity(binding.getActivity());
	}

	@Override
	public void onDetachedFromActivity() {
		wakeLock.setActivity(null);
	}
}
