package channel.call;

import e.a.d.a.i_2;
import e.a.d.a.j_2;

/**
 * Reads arguments from the incoming call and sends results straight to the reply object.
 */
public class ChannelMethodCall extends MethodCallBase {
    final i_2 call;
    final ChannelResult channelResult;

    public ChannelMethodCall(i_2 methodCall, j_2.d_2 result) {
        this.call = methodCall;
        this.channelResult = new ChannelResult(result);
    }

    @Override
    public <T> T argument(String name) {
        return call.a(name);
    }

    @Override
    public MethodResult result() {
        return channelResult;
    }

    class ChannelResult implements MethodResult {
        final j_2.d_2 result;

        ChannelResult(j_2.d_2 result) {
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            result.a(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void success(Object result) {
            // Needs "this." because the parameter named result hides the field.
            this.result.b(result);
        }
    }
}
