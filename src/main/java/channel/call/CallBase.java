/*
 * Abstract call that is its own MethodResult, leaving arguments, context and a boxed cancel flag
 * to subclasses.
 */
package channel.call;

import channel.CallContext;

/**
 * A call that answers itself and carries the context it was made in.
 */
public abstract class CallBase implements MethodResult {
    public abstract <T> T argument(String key);

    public abstract CallContext getContext();

    public abstract Boolean isCancelled();
}
