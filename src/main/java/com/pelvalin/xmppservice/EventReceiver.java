/*
 * Decides whether to start the XMPP background service when a broadcast arrives. onReceive runs a
 * chain of early returns: it stops if the service already reports running, or if there is no
 * connected network. It also stops if the network is neither mobile nor Wi-Fi, or if the number of
 * accounts of the app's account type is not exactly one. Only after all checks pass does it build
 * the service intent and start it. JobSchedulerService reuses this same path by calling onReceive
 * directly.
 */
package com.pelvalin.xmppservice;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.pelvalin.accountmanager.AccountManager;
import com.pelvalin.logger.Log;

public class EventReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = EventReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // here we check if permissions are granted
        Log.setLogToFile(ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        Log.i(LOG_TAG, "Event received: " + intent.getAction());

        // If xmpp service is already running, there's no need to start it
        if (XMPPService.serviceRunning) {
            Log.i(LOG_TAG, "Service is already running");
            return;
        } else {
            Log.i(LOG_TAG, "Service is not running");
        }

        // Check network state
        final ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        final NetworkInfo mNetworkInfo = connectivity.getActiveNetworkInfo();
        if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
            Log.i(LOG_TAG, "Not connected to the network");
            return;
        }

        // If platform is not MOBILE or WIFI, canceling...
        final int networkType = mNetworkInfo.getType();
        // Any other connection type, such as Ethernet, ends the method without starting the
        // service.
        if ((networkType == ConnectivityManager.TYPE_MOBILE) || (networkType == ConnectivityManager.TYPE_WIFI)) {
            Log.i(LOG_TAG, "Network connection is active");
        } else {
            Log.i(LOG_TAG, "Network connection is not active");
            return;
        }

        // Start service, etc.
        if(getAccountsByType(context, context.getString(R.string.account_type)).length == 1){
            // Reached only when exactly one account exists; zero accounts or several accounts both
            // fall to the "Account not found" branch.
            Log.i(LOG_TAG, "Account found ");

            Log.d(LOG_TAG, "KEEP_LOGGED_IN is set");
            Log.i(LOG_TAG, "Sending intent to service...");
            Intent serviceIntent;
            try {
                // A ClassNotFoundException while building the intent aborts the start and is only
                // logged.
                serviceIntent = XMPPService.getServiceIntent(context);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Failed to start service! " + e.getLocalizedMessage());
                return;
            }

            // From Android O on, a service started from the background has to go through
            // startForegroundService, and that service must then call startForeground shortly
            // after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName serviceName = context.startForegroundService(serviceIntent);

                if (serviceName != null) {
                    Log.d(LOG_TAG, "Service started");
                } else {
                    Log.e(LOG_TAG, "Failed to start service");
                }
            } else {
                ComponentName serviceName = context.startService(serviceIntent);

                if (serviceName != null) {
                    Log.e(LOG_TAG, "Service started");
                } else {
                    Log.e(LOG_TAG, "Failed to start service");
                }
            }
        } else Log.i(LOG_TAG, "Account not found");
    }

    /**
     * The lint permission warning is suppressed for the account lookup, which goes through
     * com.pelvalin.accountmanager.AccountManager.
     */
    @SuppressLint("MissingPermission")
    private Account[] getAccountsByType(Context context, String type) {
        return AccountManager.get().getAccountsByType(context, type);
    }

}
