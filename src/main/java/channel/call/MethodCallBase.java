/*
 * Abstract call that reads named arguments and hands results to a separate MethodResult; never
 * cancelled unless overridden.
 */
package channel.call;

/**
 * A call whose arguments are read by name and whose outcome goes to result().
 */
public abstract class MethodCallBase {
    public abstract <T> T argument(String name);

    public abstract MethodResult result();

    public boolean isCancelled() {
        return false;
    }
}
