/*
 * Creates a SessionBinder for itself when the service starts and returns that binder's getIBinder
 * result to each client that binds.
 */
package com.bralevex.app.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SessionService extends Service {
    private SessionBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new SessionBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder.getIBinder();
    }
}
