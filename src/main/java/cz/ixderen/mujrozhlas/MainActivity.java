/*
 * Hosts the Flutter UI and answers calls on the "cz.ixderen.mujrozhlas" method channel, which
 * configureFlutterEngine registers after adding two plugins. handleMethodCall dispatches each call
 * by name to Wi-Fi and CPU lock handling, Bluetooth permission and status checks, a
 * connected-device listing, or opening the Bluetooth settings screen. The two locks live in
 * fields, are created on first use and are reused across calls. A permission request parks its
 * reply in pendingResult until onRequestPermissionsResult delivers the user's decision.
 */
package cz.ixderen.mujrozhlas;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import plugins.bundled.core.BundledPlugin;

import com.jalvivio.audio_player_plugin.AudioPlayerPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
	/**
	 * Created lazily by the first acquireLocks and kept for reuse; stays null if the Wi-Fi service
	 * is unavailable.
	 */
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Reply of a Bluetooth permission request waiting on the system dialog; answered in
	 * onRequestPermissionsResult.
	 */
	MethodChannel.Result pendingResult;


	private boolean hasBtPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Maps the adapter to one of four strings: "not_available" without an adapter, "disabled" when
	 * switched off, "connected" if A2DP or HEADSET is in any state other than disconnected (so
	 * connecting counts too), otherwise "no_connection".
	 */
	private String getBtStatus() {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return "not_available";
		} else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			return "disabled";
		}

		boolean isA2dpConnected = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
		boolean isHeadsetConnected = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
		boolean isConnected = isA2dpConnected | isHeadsetConnected;

		if (isConnected) {
			return "connected";
		} else {
			return "no_connection";
		}
	}

	/**
	 * Every method answers through result; the lock, unlock and settings calls answer null.
	 */
	private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
		Log.d("NativeUtils", "start method " + call.method + " " + call.arguments);
		switch (call.method) {
			case "unlockCPUAndConnection":
				releaseLocks();
				result.success(null);
				break;
			case "lockCPUAndConnection":
				acquireLocks();
				result.success(null);
				break;
			case "checkBtPermission":
				// Checks only the BLUETOOTH permission and answers a boolean.
				result.success(hasBtPermission(Manifest.permission.BLUETOOTH));
				break;
			case "requestBtPermission":
				requestBtPermission(result, Manifest.permission.BLUETOOTH);
				break;
			case "getBtStatus":
				result.success(getBtStatus());
				break;
			case "getConnectedBtDevices":
				getConnectedBtDevices(result);
				break;
			case "openBtSettings":
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				result.success(null);
				break;

		}
	}

	private void requestBtPermission(MethodChannel.Result result, String permission) {
		if (!hasBtPermission(permission)) {
			pendingResult = result;
			// The request code must match the case in onRequestPermissionsResult, which answers
			// the stored result.
			ActivityCompat.requestPermissions(this, new String[]{permission}, 65464);
		} else {
			result.success(true);
		}
	}

	public void acquireLocks() {
		// Releasing any held lock first means repeated lock calls don't stack acquisitions, so one
		// unlock frees both; the lock objects themselves survive and are reused.
		releaseLocks();

		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if (wm != null) {
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "ExampleApp::wifiLockTag");
				Log.d("NativeUtils", "acquireLocks wifi ok");
			}
		}
		if (wifiLock != null) {
			// Acquired without a timeout, so it stays held until releaseLocks.
			wifiLock.acquire();
		}
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp::cpuWakeLockTag");
			}
		}
		if (wakeLock != null) {
			// A partial wake lock keeps the CPU running while the screen may turn off; like the
			// Wi-Fi lock it has no timeout.
			wakeLock.acquire();
		}
		Log.d("NativeUtils", "acquireLocks");
	}

	/**
	 * Appends one map per device, holding the profile label under "type" and the device name under
	 * "name"; a null list adds nothing.
	 */
	void addDevicesOfType(List<Map<String, Object>> result, List<BluetoothDevice> devices, String type) {
		if (devices == null) return;
		for (BluetoothDevice device : devices) {
			Map<String, Object> data = new HashMap<>();
			data.put("type", type);
			data.put("name", device.getName());
			result.add(data);
		}
	}

	/**
	 * The list goes back through result once the A2DP and then the HEADSET proxy connect, with
	 * A2DP entries first; with Bluetooth off or missing it is empty at once. Each proxy is closed
	 * once read. The returned map is not the reply.
	 */
	Map<String, Object> getConnectedBtDevices(final MethodChannel.Result result) {
		if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			result.success(new ArrayList<>());
			return new HashMap<>();
		}
		// The HEADSET proxy is requested only inside the A2DP callback, so the two lookups run one
		// after the other and fill the same list.
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				List<Map<String, Object>> data = new ArrayList<>();
				addDevicesOfType(data, proxy.getConnectedDevices(), "A2DP");
				// Closed as soon as its devices are copied, before the next proxy is requested.
				BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
				BluetoothAdapter.getDefaultAdapter().getProfileProxy(MainActivity.this, new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int headsetProfile, BluetoothProfile headsetProxy) {
						addDevicesOfType(data, headsetProxy.getConnectedDevices(), "HEADSET");
						BluetoothAdapter.getDefaultAdapter().closeProfileProxy(headsetProfile, headsetProxy);
						// Sends the combined list once both profiles have been read.
						result.success(data);
					}

					@Override
					public void onServiceDisconnected(int headsetProfile) {
					}
				}, BluetoothProfile.HEADSET);
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, BluetoothProfile.A2DP);

		return null;
	}

	/**
	 * Releases each lock only if it is held, so calling this with nothing acquired, or twice in a
	 * row, does nothing extra.
	 */
	public void releaseLocks() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		Log.d("NativeUtils", "releaseLocks");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set which stream to use when hardware volume keys are pressed
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 65464:
				// An empty grantResults counts as denied; otherwise the first entry decides the
				// boolean reply.
				pendingResult.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				break;
		}
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// Each plugin is added only if it is not already registered, so a repeated call doesn't
		// register it twice.
		if (!flutterEngine.getPlugins().has(AudioPlayerPlugin.class)) {
			flutterEngine.getPlugins().add(new AudioPlayerPlugin());
		}
		if (!flutterEngine.getPlugins().has(BundledPlugin.class)) {
			flutterEngine.getPlugins().add(new BundledPlugin());
		}
		// Dart code must use this same channel name for its calls to reach handleMethodCall.
		new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "cz.ixderen.mujrozhlas").setMethodCallHandler((call, result) -> {
			handleMethodCall(call, result);
		});
	}
}
