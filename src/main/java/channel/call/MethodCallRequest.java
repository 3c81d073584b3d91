/*
 * Runs a call against an argument map and buffers its outcome in a ResponseBuffer instead of
 * replying at once. After the handler reports through result(), the caller takes the buffered
 * outcome one of two ways. sendResponse passes it to a MethodChannel.Result. addErrorResponse or
 * addSuccessResponse append it as a map to a results list, and skip cancelled requests. The method
 * name is read from the same map under the "method" key.
 */
package channel.call;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodCallRequest extends MethodCallBase {
    final ResponseBuffer buffer = new ResponseBuffer();
    final Map<String, Object> arguments;
    final boolean cancelled;

    public MethodCallRequest(Map<String, Object> arguments, boolean cancelled) {
        this.arguments = arguments;
        this.cancelled = cancelled;
    }

    @Override
    public <T> T argument(String name) {
        // Unchecked cast: a value of the wrong type surfaces as a ClassCastException where the
        // caller assigns it, not here.
        return (T) arguments.get(name);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public MethodResult result() {
        return buffer;
    }

    public String method() {
        return (String)arguments.get("method");
    }

    /**
     * Builds {"error": {"code", "message", "data"}} from the buffered error fields, which stay
     * null if error() was never called.
     */
    public Map<String, Object> errorResponse() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> error = new HashMap<>();
        error.put("code", buffer.errorCode);
        error.put("message", buffer.errorMessage);
        error.put("data", buffer.errorDetails);
        map.put("error", error);
        return map;
    }

    public Map<String, Object> successResponse() {
        Map<String, Object> map = new HashMap<>();
        map.put("result", buffer.result);
        return map;
    }

    /**
     * Sends the error if error() was called, and otherwise the success result.
     */
    public void sendResponse(MethodChannel.Result response) {
        if (buffer.failed)
            response.error(buffer.errorCode, buffer.errorMessage, buffer.errorDetails);
        else
            response.success(buffer.result);
    }

    public void addErrorResponse(List<Map<String, Object>> results) {
        if (!isCancelled())
            results.add(errorResponse());
    }

    public void addSuccessResponse(List<Map<String, Object>> results) {
        if (!isCancelled())
            results.add(successResponse());
    }

    public class ResponseBuffer implements MethodResult {
        Object result;

        String errorCode;
        String errorMessage;
        Object errorDetails;
        /**
         * Set by error() and never cleared, so a later success() still leaves the buffer reporting
         * the error.
         */
        boolean failed;

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            failed = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void success(Object result) {
            this.result = result;
        }
    }
}
