/*
 * Unit tests for the call wrappers: ChannelMethodCall adapting a Flutter MethodCall and its
 * Result, MethodCallRequest reading the method name and arguments from one map and buffering the
 * outcome for later delivery, and ForwardingMethodCall passing success and error straight to a
 * channel Result. Recorder implements the channel Result and logs every reply in order, so each
 * test can compare the whole sequence at once.
 */
package channel.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import channel.CallContext;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MethodCallsTest {
    /** Records what reached the channel's result. */
    static class Recorder implements MethodChannel.Result {
        final List<Object> seen = new ArrayList<>();

        public void success(Object result) {
            seen.add(result);
        }

        public void error(String code, String message, Object details) {
            // Errors are flattened into one "code/message/details" string; string concatenation
            // turns null details into "null", for example "E/m/null".
            seen.add(code + "/" + message + "/" + details);
        }

        public void notImplemented() {
            seen.add("notImplemented");
        }
    }

    @Test
    public void channelCallReadsTheCallAndAnswersTheChannel() {
        Recorder channel = new Recorder();
        // The arguments are an immutable Map.of; argument looks up a key and gives null for a key
        // that is absent.
        ChannelMethodCall call = new ChannelMethodCall(new MethodCall("m", Map.of("id", 7)), channel);
        assertEquals(Integer.valueOf(7), call.argument("id"));
        assertNull(call.argument("missing"));
        call.result().success("ok");
        call.result().error("E", "bad", 1);
        assertEquals(List.of("ok", "E/bad/1"), channel.seen);
        assertEquals(false, call.isCancelled());
    }

    @Test
    public void requestBuffersItsOutcome() {
        // The request takes its method name from the "method" key of the same map that holds the
        // arguments.
        Map<String, Object> args = new HashMap<>();
        args.put("method", "getTracks");
        args.put("x", 2);
        MethodCallRequest request = new MethodCallRequest(args, false);
        assertEquals("getTracks", request.method());
        assertEquals(Integer.valueOf(2), request.argument("x"));

        List<Map<String, Object>> results = new ArrayList<>();
        request.result().success(List.of(1));
        // addSuccessResponse appends a single map {"result": value} that holds the buffered
        // success value.
        request.addSuccessResponse(results);
        assertEquals(Map.of("result", List.of(1)), results.get(0));
        Recorder channel = new Recorder();
        // The first send delivers the buffered success, so the recorder now holds [1].
        request.sendResponse(channel);

        // Before any error is set, errorResponse has all three keys with null values; a HashMap is
        // needed because Map.of rejects null values.
        Map<String, Object> error = new HashMap<>();
        error.put("code", null);
        error.put("message", null);
        error.put("data", null);
        assertEquals(Map.of("error", error), request.errorResponse());
        request.result().error("E", "bad", "d");
        request.addErrorResponse(results);
        assertEquals(Map.of("error", Map.of("code", "E", "message", "bad", "data", "d")), results.get(1));

        // The second send delivers the error set since, so the channel sees the success and then
        // the error.
        request.sendResponse(channel);
        assertEquals(List.of(List.of(1), "E/bad/d"), channel.seen);
    }

    @Test
    public void cancelledRequestAddsNothing() {
        // Built as cancelled, with an empty argument map.
        MethodCallRequest request = new MethodCallRequest(new HashMap<>(), true);
        List<Map<String, Object>> results = new ArrayList<>();
        // Once the request is cancelled, both add methods leave the list empty.
        request.addSuccessResponse(results);
        request.addErrorResponse(results);
        assertTrue(request.isCancelled());
        assertTrue(results.isEmpty());
    }

    @Test
    public void forwardingCallForwardsAndHoldsNoArguments() {
        Recorder channel = new Recorder();
        CallContext context = new CallContext();
        // The third constructor argument is null here; argument then returns null for any key.
        ForwardingMethodCall call = new ForwardingMethodCall(channel, context, null);
        call.success(3);
        call.error("E", "m", null);
        assertEquals(List.of(3, "E/m/null"), channel.seen);
        assertNull(call.argument("any"));
        assertSame(context, call.getContext());
        // isCancelled returns a Boolean here and comes back null rather than false.
        assertNull(call.isCancelled());
    }
}
