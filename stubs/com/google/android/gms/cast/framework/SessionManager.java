// Stand-in for the Cast framework's session manager: starts and ends the session with the one
// receiver device and tells its listeners each step. The device keeps its media across a session
// ended without stopping casting, so the next session finds the same queue.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final CastContext context;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private RemoteMediaClient device = new RemoteMediaClient();
    private CastSession current;
    private String sessionId;
    private int started;

    SessionManager(CastContext context) {
        this.context = context;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Connects to the receiver device and launches the receiver app the options name. */
    public void startSession() {
        CastSession session = new CastSession(device);
        sessionId = context.options.getReceiverApplicationId() + "-" + ++started;
        // Listeners hear every step inside this call; in the Cast library they are called later,
        // on the main thread, as the receiver answers.
        listeners.forEach(l -> l.onSessionStarting(session));
        context.setCastState(3);
        current = session;
        listeners.forEach(l -> l.onSessionStarted(session, sessionId));
        context.setCastState(4);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        listeners.forEach(l -> l.onSessionEnding(session));
        current = null;
        if (stopCasting) {
            device = new RemoteMediaClient();
        }
        listeners.forEach(l -> l.onSessionEnded(session, 0));
        context.setCastState(2);
    }

    /** Hook: the device drops off the network. */
    public void suspendSession(int reason) {
        listeners.forEach(l -> l.onSessionSuspended(current, reason));
    }

    /** Hook: the device is back. */
    public void resumeSession() {
        listeners.forEach(l -> l.onSessionResuming(current, sessionId));
        listeners.forEach(l -> l.onSessionResumed(current, true));
    }
}
