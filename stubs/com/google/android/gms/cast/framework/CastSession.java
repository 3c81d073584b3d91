// Stand-in for the Cast framework's cast session: a session whose media is driven through the
// receiver device's remote media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient client;

    CastSession(RemoteMediaClient client) {
        this.client = client;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
