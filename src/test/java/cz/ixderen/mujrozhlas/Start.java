/*
 * Boots MainActivity under Robolectric and records every call Java makes to Dart in toDart. It
 * also starts each service the app asks for and idles the main looper. Tests use call, sent, last,
 * answer and tap, and the start test replays a script file line by line. call, tap and open each
 * end with host(), so posted work and started services settle before anything is asserted.
 * Services are kept per class, so repeated start intents reach the same instance.
 */
package cz.ixderen.mujrozhlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: boots the app in Robolectric as Android would and plays the Dart side. Reads the file
 * named by -Dcalls, one line a call: {@code <channel> <method> <arguments as JSON>}. Host lines:
 * {@code wait <ms>}, {@code notification <button title>}, {@code broadcast <action>},
 * {@code route} (taps the first row of the route chooser), {@code session suspend|resume} (the
 * cast device drops off the network / is back), {@code answer grant|deny} (the permission
 * dialog), {@code bluetooth on|off}, {@code close} / {@code open} (the activity goes away / comes
 * back).
 * Run: mvn -q test -Dtest=Start -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so the first intent creates the service and later intents
     * only deliver startCommand.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never cleared, so after a second open() the calls made before it are still counted by sent
     * and last.
     */
    public final List<Message> toDart = new ArrayList<>();
    public ActivityController<MainActivity> activity;
    /**
     * Grows across all services and is never reset, giving each startCommand a unique id.
     */
    int startId;

    /** A call that Java made to Dart with invokeMethod. */
    public record Message(String channel, String method, Object arguments) {
    }

    /** What Java answered to one call from Dart. */
    public static class Reply implements MethodChannel.Result {
        /**
         * handled is false when no handler took the channel; replied is set by whichever of the
         * three answers came.
         */
        public boolean handled, replied, notImplemented;
        public Object value;
        public String errorCode, errorMessage;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            replied = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            replied = notImplemented = true;
        }

        @Override
        public String toString() {
            // Checked in this order, so success(null) prints "reply null", which tests compare
            // against.
            return !handled ? "no handler" : !replied ? "no reply" : notImplemented ? "not implemented"
                    : errorMessage != null || errorCode != null ? "error " + errorCode + " " + errorMessage : "reply " + value;
        }
    }

    @Test
    public void start() throws Exception {
        open();
        List<Reply> waiting = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The line is split into at most three parts, so JSON arguments that contain spaces
            // stay whole; blank and # lines are skipped.
            String[] part = line.trim().split(" ", 3);
            if (part[0].isEmpty() || part[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (part[0]) {
                case "wait":
                    // Waits in real time, advancing the looper's clock by 10 ms and sleeping 10 ms
                    // each round, so both posted work and other threads make progress.
                    long end = System.currentTimeMillis() + Long.parseLong(part[1]);
                    while (System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                        Thread.sleep(10);
                    }
                    break;
                case "notification":
                    tap(part[1]);
                    break;
                case "broadcast":
                    app.sendBroadcast(new Intent(part[1]));
                    break;
                case "route":
                    ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
                    list.performItemClick(list.getChildAt(0), 0, 0);
                    break;
                case "answer":
                    answer(part[1].equals("grant"));
                    break;
                case "bluetooth":
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(part[1].equals("on"));
                    break;
                case "close":
                    activity.pause().stop().destroy();
                    break;
                case "session":
                    var m = com.google.android.gms.cast.framework.CastContext.getSharedInstance(app).getSessionManager();
                    if (part[1].equals("suspend")) m.suspendSession(0); else m.resumeSession();
                    break;
                case "open":
                    open();
                    break;
                default:
                    // Any other first word is a channel; calls not yet answered are kept and
                    // printed as "later" once some following line lets them reply.
                    Reply reply = call(part[0], part[1], part.length > 2 ? fromJson(new JSONTokener(part[2]).nextValue()) : null);
                    System.out.println("  " + reply);
                    if (!reply.replied) waiting.add(reply);
            }
            // Runs after every line, host lines included, so started services and looper work
            // follow each step.
            host();
            for (Iterator<Reply> it = waiting.iterator(); it.hasNext(); ) {
                Reply reply = it.next();
                if (reply.replied) {
                    System.out.println("  later " + reply);
                    it.remove();
                }
            }
        }
    }

    /** The player notification that the app shows. */
    public Notification notification() {
        // Reads the notification posted with id 656; null if none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(656);
    }

    /** A person taps the notification's button with this title; the host then starts what it asked for. */
    public void tap(String button) throws PendingIntent.CanceledException {
        // Sends every action whose title matches; a title that matches nothing does nothing.
        for (Notification.Action a : notification().actions) {
            if (a.title.toString().equals(button)) a.actionIntent.send();
        }
        host();
    }

    /** The arguments of each call Java made to Dart with this method, oldest first. */
    public List<Object> sent(String method) {
        return toDart.stream().filter(m -> m.method().equals(method)).map(Message::arguments).collect(Collectors.toList());
    }

    /**
     * Throws when the method was never sent, because the index becomes -1.
     */
    public Object last(String method) {
        List<Object> all = sent(method);
        return all.get(all.size() - 1);
    }

    /** A person answers the permission dialog; the system hands the result to the activity. */
    void answer(boolean grant) {
        // Needs an earlier permission request; granting in the shadow app first makes later
        // permission checks see the result.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The result goes through Activity's private dispatch with the names and results as intent
        // extras, so it reaches onRequestPermissionsResult as a system answer would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
    }

    public void open() {
        // setup() takes the activity through create, start and resume; the field is replaced, so
        // later calls go to the newest activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Every outgoing invokeMethod is recorded in order with its channel, method and arguments
        // and is never answered.
        activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().setDartSide((channel, method, arguments) -> {
            toDart.add(new Message(channel, method, arguments));
            System.out.println("  dart <- " + channel + " " + method + " " + arguments);
        });
        host();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // send reports whether a handler accepted the call; the reply fills in once the handler
        // answers, which may come after host().
        reply.handled = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, method, arguments, reply);
        host();
        return reply;
    }

    /** Plays the host: creates and starts each service the app asked for, then idles the main looper. */
    @SuppressWarnings("unchecked")
    public void host() {
        // Idles first so that posted work which starts services has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component, so each started intent must
                // name one.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idles again after each start, since the service may post work or start another
            // service that the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** JSON as the Flutter codec hands it to Java: maps, lists, Integer or Long, Double, null. */
    static Object fromJson(Object value) throws Exception {
        // Objects become HashMaps and arrays ArrayLists, recursively; numbers stay as the tokener
        // parsed them, so 3000 remains an Integer.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        // JSON null becomes Java null; strings and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
