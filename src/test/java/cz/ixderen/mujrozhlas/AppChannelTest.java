/*
 * Calls MainActivity's own channel and its "wakelock" channel through Start, with Robolectric
 * shadows for Wi-Fi, power, Bluetooth, permissions and the window. Each test opens a fresh
 * activity and checks both the reply and the device state that changed.
 */
package cz.ixderen.mujrozhlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    final Start host = new Start();

    @Before
    public void open() {
        host.open();
    }

    Start.Reply call(String method) {
        return host.call("cz.ixderen.mujrozhlas", method, null);
    }

    @Test
    public void locksAreHeldOnceAndOneUnlockFreesBoth() {
        // Locking replies with null, and locking twice is followed by one unlock that releases
        // both locks; the lock objects are read from the activity's fields.
        assertEquals("reply null", call("lockCPUAndConnection").toString());
        call("lockCPUAndConnection");
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(host.activity.get(), "wifiLock");
        PowerManager.WakeLock cpu = ReflectionHelpers.getField(host.activity.get(), "wakeLock");
        assertTrue(wifi.isHeld() && cpu.isHeld());
        assertEquals("reply null", call("unlockCPUAndConnection").toString());
        assertFalse(wifi.isHeld() || cpu.isHeld());
    }

    @Test
    public void permissionIsCheckedAndRequested() {
        // Permission starts out missing, and the request stays unanswered until the dialog is
        // answered, after which the reply carries the result.
        assertEquals(false, call("checkBtPermission").value);
        Start.Reply pending = call("requestBtPermission");
        assertEquals(65464, shadowOf(host.activity.get()).getLastRequestedPermission().requestCode);
        assertFalse(pending.replied);
        host.answer(false);
        assertEquals(false, pending.value);

        pending = call("requestBtPermission");
        host.answer(true);
        assertEquals(true, pending.value);
        assertEquals(true, call("checkBtPermission").value);
        // Once the permission is held, a new request replies true at once without waiting for a
        // dialog.
        assertEquals(true, call("requestBtPermission").value);

        // The permission is taken away again and the activity gets a result with empty arrays,
        // which must count as refused.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH);
        pending = call("requestBtPermission");
        host.activity.get().onRequestPermissionsResult(65464, new String[0], new int[0]);
        assertEquals(false, pending.value);
    }

    @Test
    public void bluetoothStatusFollowsTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled; once enabled it reports "no_connection" until a headset
        // profile appears.
        assertEquals("disabled", call("getBtStatus").value);
        shadowOf(adapter).setEnabled(true);
        assertEquals("no_connection", call("getBtStatus").value);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTING);
        // A headset that is only connecting already counts as "connected".
        assertEquals("connected", call("getBtStatus").value);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("not_available", call("getBtStatus").value);
        // The supported flag is static on the shadow, so it is reset to keep it from leaking into
        // other tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void connectedDevicesComeInOneReplyA2dpFirst() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter yields an empty list rather than an error.
        assertEquals(List.of(), call("getConnectedBtDevices").value);
        shadowOf(adapter).setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device(adapter, "00:00:00:00:00:01", "Speaker"), BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device(adapter, "00:00:00:00:00:02", "Headset"));
        // The headset proxy is set before A2DP, yet the reply lists A2DP first, so the order comes
        // from the code and not from setup.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        List<Map<String, Object>> devices = (List<Map<String, Object>>) call("getConnectedBtDevices").value;
        assertEquals(List.of(Map.of("type", "A2DP", "name", "Speaker"), Map.of("type", "HEADSET", "name", "Headset")), devices);
    }

    /**
     * Makes a remote device with a readable name; the shadow sets the name the reply reports.
     */
    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void openBtSettingsStartsTheSettingsScreen() {
        // The reply is a success with null, and the launched intent carries the Bluetooth settings
        // action.
        assertEquals("reply null", call("openBtSettings").toString());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.activity.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void keepScreenOnSetsTheWindowFlagWhileAnActivityIsAttached() {
        // Setting the flag replies with null, and the window flag follows it; get reads the flag
        // back.
        Start.Reply set = host.call("wakelock", "setKeepScreenOn", true);
        assertTrue(set.replied);
        assertNull(set.value);
        assertTrue((host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(true, host.call("wakelock", "getKeepScreenOn", null).value);
        host.call("wakelock", "setKeepScreenOn", false);
        assertEquals(false, host.call("wakelock", "getKeepScreenOn", null).value);
        // Unknown method names on this channel are answered as not implemented.
        assertTrue(host.call("wakelock", "other", null).notImplemented);

        // Once the activity is destroyed, both get and set reply with the "no_activity" error
        // instead of touching a window.
        host.activity.pause().stop().destroy();
        assertEquals("no_activity", host.call("wakelock", "getKeepScreenOn", null).errorCode);
        assertEquals("no_activity", host.call("wakelock", "setKeepScreenOn", true).errorCode);
    }
}
