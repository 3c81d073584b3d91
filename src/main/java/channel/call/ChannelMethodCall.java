/*
 * Adapts a Flutter MethodCall and its MethodChannel.Result to MethodCallBase. Argument lookups go
 * straight to the wrapped call, and result() returns the one ChannelResult built in the
 * constructor, which forwards success and error to the channel result unchanged.
 */
package channel.call;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ChannelMethodCall extends MethodCallBase {
    final MethodCall call;
    final ChannelResult channelResult;

    public ChannelMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        this.call = methodCall;
        this.channelResult = new ChannelResult(result);
    }

    @Override
    public <T> T argument(String name) {
        return call.argument(name);
    }

    @Override
    public MethodResult result() {
        return channelResult;
    }

    /**
     * Holds no outcome of its own; every reply goes straight through to the wrapped result.
     */
    class ChannelResult implements MethodResult {
        final MethodChannel.Result result;

        ChannelResult(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void success(Object result) {
            this.result.success(result);
        }
    }
}
