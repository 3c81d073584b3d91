package channel;

/**
 * The context a forwarded call was made in. ForwardingMethodCall only hands it back.
 */
public class CallContext {
}
