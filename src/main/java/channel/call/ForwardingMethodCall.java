/*
 * Forwards success and error straight to a Flutter MethodChannel.Result, and carries a CallContext
 * and a cancellation flag that are fixed at construction.
 */
package channel.call;

import channel.CallContext;
import io.flutter.plugin.common.MethodChannel;

public class ForwardingMethodCall extends CallBase {
    private final MethodChannel.Result result;
    private final CallContext context;
    /**
     * A boxed Boolean, so it may be null; isCancelled returns it as given, and a caller that
     * unboxes a null gets a NullPointerException.
     */
    private final Boolean cancelled;

    public ForwardingMethodCall(MethodChannel.Result result, CallContext context, Boolean cancelled) {
        this.result = result;
        this.context = context;
        this.cancelled = cancelled;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        result.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object value) {
        result.success(value);
    }

    @Override
    public <T> T argument(String key) {
        // This call holds no arguments, so every key yields null.
        return null;
    }

    @Override
    public CallContext getContext() {
        return context;
    }

    @Override
    public Boolean isCancelled() {
        return cancelled;
    }
}
