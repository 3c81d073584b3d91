/*
 * Callback for a call's outcome: one success value, or an error triple.
 */
package channel.call;

public interface MethodResult {
    void error(String errorCode, String errorMessage, Object errorDetails);

    void success(Object result);
}
