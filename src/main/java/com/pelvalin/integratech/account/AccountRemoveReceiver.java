/*
 * Removes the device account named by the broadcast intent's account-name extra, for either of two
 * account types, and then stops the XMPP service. getAllAccounts supplies the candidates, and
 * onReceive filters them by type and by exact name. Removal runs synchronously on API 22 and above
 * and through an AccountManager callback on older releases. Both paths end in accountRemoved,
 * which only logs the outcome.
 */
package com.pelvalin.integratech.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.pelvalin.logger.Log;
import com.pelvalin.xmppservice.XMPPService;

import java.io.IOException;

/**
 * Broadcast receiver implementation for removing the account and stopping the XMPP service
 */
public class AccountRemoveReceiver extends BroadcastReceiver {
    private static final String TAG = AccountRemoveReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final AccountManager am = AccountManager.get(context);
        final Account[] accounts = getAllAccounts(context);
        for (final Account account : accounts) {
            if (account.type.equals("com.pelvalin.integratech") || account.type.equals("com.pelvalin.integratech.account.xmpp")) {
                if (intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME).equals(account.name)) {
                    // Sets to "false" the flag that createAndSaveNewAccount sets to "true", before
                    // the account is removed.
                    am.setUserData(account, "com.pelvalin.event.remove.fire", "false");
                    // LOLLIPOP_MR1 is API 22, where removeAccountExplicitly returns its result at
                    // once without a callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        boolean success = am.removeAccountExplicitly(account);
                        accountRemoved(success, account);
                    } else {
                        // On older releases the boolean arrives later on this callback, and any of
                        // the three failure exceptions is logged as an unsuccessful removal.
                        AccountManagerCallback<Boolean> accountManagerCallback = future -> {
                            try {
                                boolean success = future.getResult();
                                accountRemoved(success, account);
                            } catch (OperationCanceledException | IOException | AuthenticatorException exception) {
                                accountRemoved(false, account);
                                Log.e(TAG, "Exception = " + exception.getMessage());
                            }
                        };
                        am.removeAccount(account, accountManagerCallback, null);
                    }
                }
            }
        }

        // Runs after the loop whether or not any account matched.
        Context app = context.getApplicationContext();
        app.stopService(new Intent(context, XMPPService.class));
    }

    private void accountRemoved(boolean success, Account account) {
        Log.i(TAG, "Account removed = " + success + ". Name: " + account.name + ", type: " + account.type);
    }

    /**
     * Method which gets all registered accounts.
     *
     * @param context task context {@link Context}
     * @return An array of all registered accounts
     */
    private Account[] getAllAccounts(Context context) {
        // Without the GET_ACCOUNTS permission an empty array is returned, so onReceive removes
        // nothing but still stops the service.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
            return new Account[0];
        }

        AccountManager manager = AccountManager.get(context);
        return manager.getAccounts();
    }
}
