// Stand-in for the Cast framework's cast state listener: told each new cast state
// (1 no devices, 2 not connected, 3 connecting, 4 connected).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int state);
}
