// Stand-in for the Cast framework's context: one per app. It reads the options provider named in
// the app's manifest, keeps the cast state (one receiver device is on the network, so it is 2,
// not connected, until a session starts) and tells its listeners each change.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext shared;

    private final Context app;
    final CastOptions options;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> listeners = new ArrayList<>();
    /**
     * Starts at 2 whatever is on the network; the Cast library sets it from discovered devices.
     */
    private int castState = 2;

    private CastContext(Context app) {
        this.app = app;
        try {
            String provider = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(OPTIONS_PROVIDER);
            options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
                    .getCastOptions(app);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No thread check here, unlike the Cast library, which throws IllegalStateException off the
     * main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (shared == null || shared.app != app) {
            shared = new CastContext(app);
        }
        return shared;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    void setCastState(int state) {
        castState = state;
        listeners.forEach(l -> l.onCastStateChanged(state));
    }
}
