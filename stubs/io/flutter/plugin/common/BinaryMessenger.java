// Stand-in for the Flutter engine's binary messenger. No Dart VM runs here: the messages are Java
// objects. The Dart side (the launcher or a test) sends calls to the handlers that Java registers
// for a channel, and hears what Java sends back with invokeMethod.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** Whatever listens on the Dart side. */
    public interface DartSide {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void toDart(String channel, String method, Object arguments) {
        if (dartSide != null) {
            dartSide.onMessage(channel, method, arguments);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Sends a call from the Dart side; false when no handler listens on that channel. */
    public boolean send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return true;
    }
}
