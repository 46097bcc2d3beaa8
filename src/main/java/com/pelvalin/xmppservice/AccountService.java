package com.pelvalin.xmppservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountService extends Service {

    /**
     * Obtain a binder from the {@link Authenticator}, which gives us the ability to bridge Android
     * accounts to our service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new Authenticator is created on every bind, built on the application context rather
        // than on this service.
        Authenticator authenticator = new Authenticator(getApplicationContext());
        return authenticator.getIBinder();
    }
}
