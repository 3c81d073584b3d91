// Stand-in for the Cast framework's session: a connection to a receiver device.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
