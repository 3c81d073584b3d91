// Stand-in for the Cast framework's session provider: an extra kind of session an app may offer.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
