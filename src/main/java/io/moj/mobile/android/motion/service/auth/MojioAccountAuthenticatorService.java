/*
 * A bound Android service that gives the system the binder of one MojioAccountAuthenticator,
 * created in onCreate, so AccountManager can reach it.
 */
package io.moj.mobile.android.motion.service.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MojioAccountAuthenticatorService extends Service {
    private MojioAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        this.authenticator = new MojioAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.authenticator.getIBinder();
    }
}
