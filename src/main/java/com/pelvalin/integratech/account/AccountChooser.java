package com.pelvalin.integratech.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.pelvalin.integratech.Home;
import com.pelvalin.logger.Log;
import com.pelvalin.network.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 *  A class that can be used to look up the accounts that are configured on the device. If there
 *  are none, this class can start the process of driving the user through the set up process.
 */
public class AccountChooser {
    private static final String TAG = AccountChooser.class.getCanonicalName();
    /**
     * Held so destroy() can drop it. Each requestAccount call replaces it.
     */
    private Callback managerCallback;

    /**
     *  Interface used as a callback to return the selected account once it has been retrieved.
     */
    public interface AccountResultCallback {
        /**
         *  Called when an account result is concluded by the Account chooser.
         *
         *  @param   result    The resulting account.
         *  @param   error     Indicate if error occurs or not
         */
        void onAccount(@Nullable Account result, boolean error);
    }

    /**
     * Receives the result of AccountManager.addAccount and turns the returned bundle into a saved
     * account. It keeps the application context, not the activity, and clears it after one
     * successful delivery.
     */
    private class Callback implements AccountManagerCallback<Bundle> {
        private AccountResultCallback result;
        private Context context;

        Callback(Context context, AccountResultCallback result) {
            this.result = result;
            this.context = context;
        }

        /**
         *  called when the AccountManagerFuture is completed. And process the complete result and give
         *  back the account to the listener
         *
         *  @param   future {AccountManagerFuture}
         */
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Log.d(TAG, "[requestAccount] 'run' callback");

            // This is also reached on a second run after a successful delivery, because context is
            // cleared at the end. In that case the listener is not called again.
            if (context == null || result == null) {
                Log.e(TAG, "[run] The given context is null!");
                return;
            }

            try {

                // Cancellation is the only outcome reported with error=true. Empty results and the
                // exceptions caught below report error=false with a null account.
                if (future.isCancelled()) {
                    Log.e(TAG, "[requestAccount] addAccount run: future has been cancelled");
                    result.onAccount(null, true);
                    return;
                }

                // run is called only once the future has completed, so getResult does not wait
                // here. It throws the checked exceptions caught below.
                Bundle futureBundle = future.getResult();

                if (futureBundle == null || futureBundle.isEmpty()) {
                    Log.e(TAG, "[requestAccount] The result is null");
                    result.onAccount(null, false);
                    return;
                }

                if (future.isCancelled()) {
                    Log.e(TAG, "[requestAccount] The result is cancelled");
                    result.onAccount(null, false);
                    return;
                }

                // get the values from the future bundle
                String name = futureBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                // Missing numbers fall back: expires_in to 0 and key_port to -1. Both are stored
                // as text later, so a missing port is saved as "-1".
                long expiresIn = futureBundle.getLong("expires_in");
                String passwd  = futureBundle.getString(AccountManager.KEY_PASSWORD);
                String authToken = futureBundle.getString("auth_token");
                int port = futureBundle.getInt("key_port", -1);
                String host = futureBundle.getString("key_host");
                Protocol protocol = Protocol.getProtocol(futureBundle.getString("key_protocol"));
                String[] split = name != null ? name.split("@") : new String[1];
                String resolveType  = futureBundle.getString("key_resolve_type");


                // Every value here is a String because the account manager stores user data only
                // as strings.
                Bundle bundle = new Bundle();
                bundle.putString("domain", split.length > 1 ? split[1] : null);
                bundle.putString("expires_in", String.valueOf(expiresIn));
                bundle.putString("key_protocol", protocol.toString());
                bundle.putString("key_host", host);
                bundle.putString("key_port", String.valueOf(port));
                bundle.putString("key_resolve_type", resolveType);

                // An account with the same name is updated in place rather than added again,
                // because addAccountExplicitly refuses an account that already exists.
                Account existingAccount = AccountChooser.this.getExistingAccount(context, name);

                if (existingAccount != null) {
                    result.onAccount(updateAccount(existingAccount, context, name, passwd, authToken, bundle), false);
                } else {
                    // notValidatedEmail is false here, so the new account gets the token and is
                    // marked logged in.
                    result.onAccount(createAndSaveNewAccount(context, name, passwd, authToken, bundle, false), false);
                }

                // Done last, so that a repeated run is stopped by the null check above.
                context = null;
            } catch (OperationCanceledException e) {
                Log.e(TAG, "[requestAccount] OperationCanceledException: exception message: " + e);
                Log.e(TAG, "[requestAccount] Operation interrupted. " + Log.getStackTraceString(e));
                result.onAccount(null, false);
            } catch (IOException | AuthenticatorException | IllegalArgumentException e) {
                Log.e(TAG, "[requestAccount] exception message: " + e);
                Log.e(TAG, "[requestAccount] exception: " + Log.getStackTraceString(e));
                result.onAccount(null, false);
            }
        }
    }

    /**
     *  Update an existing account
     *
     *  @param  account
     *          {Account} existing account.
     *  @param  context
     *          {Context}
     *  @param  username
     *          {String} The login of the account
     *  @param  password
     *          {String} The password of the account
     *  @param  authToken
     *          {String} The authToken of the account
     *  @param  bundle
     *          {Bundle}
     *          {@Bundle} - It is containing the key value pairs which are saved in the account and used
     *          from the authenticator. @See AccountAuthenticator
     *
     *  @return Account if the account is update.
     */
    private Account updateAccount(Account account, Context context, String username, String password, String authToken, Bundle bundle) {
        // Overwrites the token, logged-in state, each bundle entry and the password of an account
        // already in the account manager. Both arguments are checked before any write, so an empty
        // name or token leaves the account untouched.
        Log.d(TAG, "[updateAccount] user address: " + username);
        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("The user address is empty");
        }
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("The auth token is null");
        }
        // Setting the auth token and the user data on the existing account
        AccountManager am = AccountManager.get(context);
        am.setAuthToken(account, "JWT", authToken);
        am.setUserData(account, "account_logged_state", "account_logged_in");

        // Each value is stored as its String.valueOf text, and a null value is passed on as null.
        // Keys that are not in the bundle keep their old value.
        for (String key : bundle.keySet()) {
            Object data = bundle.get(key);
            am.setUserData(account, key, data == null ? null : String.valueOf(data));
        }

        am.setPassword(account, password);

        Log.i(TAG, "[updateAccount] New account created and saved. Name: " + username + ", type: com.pelvalin.integratech");
        return account;
    }

    /**
     *  Choose account on this device or if not exist or user is not logged to an account, an error will
     *  be return.
     *
     *  @param   context  {Context}
     *  @param   result   {AccountResultCallback}
     *  @param   reconnect    {boolean}
     */
    public synchronized void chooseAccount(final @NonNull AppCompatActivity context, final @NonNull AccountResultCallback result, boolean reconnect) {
        Log.d(TAG, "[chooseAccount]");

        // Lookups use the application context. The activity itself is passed only to the
        // add-account flow, which needs it to show its screens.
        Context appContext = context.getApplicationContext();
        // Get the list of accounts.
        Account[] availableAccounts = getAccountsByType(appContext, "com.pelvalin.integratech");
        Log.d(TAG, "Number of accounts: " + availableAccounts.length);

        if (availableAccounts.length == 0) {
            // There are no accounts. Send the request to configure one
            requestAccount(context, result, reconnect);
        } else {
            // Order of preference: an account marked logged in, then one marked default, then the
            // add-account flow. If no account is marked either way, the add screen opens even
            // though accounts exist.
            Account account = getLoggedInAccount(appContext);
            if (account != null) {
                result.onAccount(account, false);
                return;
            }
            account = getDefaultAccount(appContext);
            if (account != null) {
                result.onAccount(account, false);
                return;
            }

            Log.d(TAG, "No account found that are logged in");
            requestAccount(context, result, reconnect);
        }
    }

    /**
     *  Create a new account for the current user and store it in the Android Account Manager
     *
     *  @param  context
     *          {Context}
     *          Application or activity context to request the account.
     *  @param  username
     *          {String} The login of the account
     *  @param  password
     *          {String} The password of the account
     *  @param  authToken
     *          {String} The authToken of the account
     *  @param  bundle
     *          {Bundle}
     *          {@code} - It is containing the key value pairs which are saved in the account and used
     *          from the authenticator. @see {AccountAuthenticator}
     *  @param  notValidatedEmail
     *          {boolean} If true, the auth token and the logged in state are not stored.
     *
     *  @return The account that was saved in the Android Account Manager or null if the saving
     *          has been failed.
     */
    public @Nullable
    Account createAndSaveNewAccount(Context context, String username, String password, String authToken, Bundle bundle, boolean notValidatedEmail) throws IllegalArgumentException {
        Log.d(TAG, "[createAndSaveNewAccount] user address: " + username);
        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("The user address is empty");
        }
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("The auth token is null");
        }
        // Creating the account on the device and setting the auth token we got
        Account account = new Account(username, "com.pelvalin.integratech");
        // This writes into the caller's bundle, so the flag is saved with the account.
        // AccountRemoveReceiver sets it to "false" before removing the account.
        bundle.putString("com.pelvalin.event.remove.fire", "true");

        AccountManager am = AccountManager.get(context);
        // addAccountExplicitly returns false when an account with this name and type already
        // exists, and on other failures. In that case nothing below runs.
        if (!am.addAccountExplicitly(account, password, bundle)) {
            Log.e(TAG, "[createAndSaveNewAccount] Failed to create or save the new account.");
            Log.e(TAG, "[createAndSaveNewAccount] Cannot add the new account into the Android system. Possible an older version of the application is installed");
            return null;
        }

        // An account saved with notValidatedEmail is not marked logged in, so getLoggedInAccount
        // does not return it until that state is set.
        if (!notValidatedEmail) {
            am.setAuthToken(account, "JWT", authToken);
            am.setUserData(account, "account_logged_state", "account_logged_in");
        }

        Log.i(TAG, "[createAndSaveNewAccount] New account created and saved. Name: " + username + ", type: com.pelvalin.integratech");
        return account;
    }

    /**
     * Utility method that cleans up any callback that may be possible
     */
    public void destroy() {
        managerCallback = null;
    }

    /**
     * Use the Account Manager to find the account that is marked as logged in.
     *
     * @return The first logged in account found or null if not found.
     * @param context The Context to check account existence.
     */
    public @Nullable Account getLoggedInAccount(Context context) {
        Log.d(TAG, "[getLoggedInAccount] ");
        AccountManager am = AccountManager.get(context.getApplicationContext());

        // get all the accounts of the application type
        Account[] accounts = getAccountsByType(context, "com.pelvalin.integratech");
        // Returns the first match in the order the lookup gives. If several accounts are logged
        // in, the rest are ignored.
        for (Account acc : accounts) {
            Log.d(TAG, "[getLoggedInAccount]  name: " + acc.name + " logged in: " + am.getUserData(acc, "account_logged_state"));
            if ("account_logged_in".equals(am.getUserData(acc, "account_logged_state"))) {
                return acc;
            }
        }

        // no account found
        Log.w(TAG, "[getLoggedInAccount] Not found the logged account. Return null!");
        return null;
    }

    /**
     * Ask the Account Manager to show the account adding screen.
     *  @param context The Context that will initiate the request.
     * @param result The Callback that will receive the instantiated accounts.
     * @param options The Bundle containing more information for the add account request.
     */
    public void requestAccount(@NonNull AppCompatActivity context, AccountResultCallback result, Bundle options) {
        Log.d(TAG, "[requestAccount]");
        Context appCtx = context.getApplicationContext();
        AccountManager am = AccountManager.get(appCtx);
        // Without Play services no screen is shown, and the listener gets a null account with
        // error=true at once.
        if (!Home.isGooglePlayServicesAvailable(appCtx)) {
            Log.w(TAG, "[requestAccount] The Google Play services are unavailable. Return null account.");
            result.onAccount(null, true);
            return;
        }
        // The application context is kept, so the pending callback does not hold the activity.
        managerCallback = new Callback(context.getApplicationContext(), result);
        // Passing the activity lets the account manager start the authenticator's add-account
        // screen itself. The result comes back to managerCallback.
        am.addAccount("com.pelvalin.integratech", "JWT", null, options, context, managerCallback, null);
    }

    /**
     * Use the account manager to determine which account are configured on the device and
     * return those of the specified account type. If no accounts are found, this will return
     * an empty array.
     *
     * @param context The Context to search account existence.
     * @param accountType The type of the accounts to search for.
     * @return The array of found accounts, empty if none are found.
     */
    Account[] getAccountsByType(Context context, String accountType) {
        // An empty type skips the lookup and yields an empty array, never null.
        if (TextUtils.isEmpty(accountType)) {
            Log.d(TAG, "[getAccountsByType] Return empty array");
            return new Account[0];
        }

        Account[] accounts = com.pelvalin.accountmanager.AccountManager.get().getAccountsByType(context, accountType);
        // Copying through a list yields a fresh array, so callers may sort or change it without
        // touching what the lookup returned.
        List<Account> accountsList = new LinkedList<>(Arrays.asList(accounts));

        return accountsList.toArray(new Account[accountsList.size()]);
    }

    /**
     * Will return the account related to the user address if it exists on the phone, else null.
     *
     * @param username The new user address.
     * @param context The Application Context.
     * @return {@link Account}
     */
    @Nullable Account getExistingAccount(Context context, @Nullable String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }

        Log.i(TAG, "[getExistingAccount] username: " + username);
        // Fetching all the accounts
        for (Account account : getAccountsByType(context, "com.pelvalin.integratech")) {
            // Exact, case-sensitive match on the full name, among this app's account type only.
            if (account.name.equals(username)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Will remove the given account.
     * @param account {Account} The account to delete.
     * @param result {AccountRemoveCallback}.
     */
    private synchronized static void removeOldAccount(AppCompatActivity context, Account account,
                                                     final AccountRemoveCallback result) {

        // A null account is reported as a failure at once, without calling the account manager.
        if (account == null) {
            Log.e(TAG, "[removeOldAccount] Cannot remove an empty account.");
            result.onResult(false);
            return;
        }

        Log.d(TAG, "[removeOldAccount] account name: " + account.name + ", current SDK version is: " + Build.VERSION.SDK_INT);
        // API 22 added the removeAccount form that takes an activity and reports a Bundle. Older
        // versions only have the Boolean form used below.
        if (Build.VERSION.SDK_INT >= 22) {
            AccountManager am = AccountManager.get(context.getApplicationContext());
            AccountManagerCallback<Bundle> accountManagerCallback = accountManagerFuture -> {
                try {
                    Bundle resultBundle = accountManagerFuture.getResult();
                    boolean removed = resultBundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);

                    if (removed) {
                        Log.i(TAG, "[removeOldAccount]: Successfully removed the old account. Name: " + account.name + ", type: " + account.type);
                        result.onResult(true);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "[removeOldAccount]: Unfortunately the removing operation has been failed. Error: " + ex.getMessage());
                    result.onResult(false);
                }
            };

            // remove the account
            am.removeAccount(account, context, accountManagerCallback, null);
        } else {
            AccountManager am = AccountManager.get(context.getApplicationContext());
            AccountManagerCallback<Boolean> accountManagerCallback = future -> {
                try {
                    Boolean booleanResult = future.getResult();
                    if (booleanResult) {
                        Log.i(TAG, "[removeOldAccount]: Successfully removed the old account. Name: " + account.name + ", type: " + account.type);
                        result.onResult(true);
                    } else {
                        Log.e(TAG, "[removeOldAccount]: Unfortunately the removing operation has been failed. The future has been cancelled!");
                        result.onResult(false);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "[removeOldAccount]: Unfortunately the removing operation has been failed. Error: " + ex.getMessage());
                    result.onResult(false);
                }
            };
            // remove the account
            am.removeAccount(account, accountManagerCallback, null);
        }
    }

    /**
     * Gets the default account. It is an account used as a main address.
     *
     * @param context The Context to check account existence.
     * @return The Account or `null` if there is no default account.
     */
    private @Nullable
    Account getDefaultAccount(Context context) {
        AccountManager am = AccountManager.get(context);

        // get all the accounts of the application type
        Account[] accounts = getAccountsByType(context, "com.pelvalin.integratech");
        // The default flag is written as user data by AccountManagerActivity. The first account
        // holding it wins.
        for (Account acc : accounts) {
            String state = am.getUserData(acc, "account_default_state");
            if ("account_default_true".equals(state)) {
                return acc;
            }
        }
        // no default account found
        return null;
    }

    /**
     * Request the account adding screen with the reconnection flag.
     *
     * @param result The Callback that will receive the instantiated accounts.
     * @param context The Context that will initiate the request.
     */
    private void requestAccount(@NonNull AppCompatActivity context, AccountResultCallback result, boolean reconnect) {
        // Passed as the addAccount options, so the authenticator receives the RECONNECT flag.
        Bundle options = new Bundle();
        options.putBoolean("RECONNECT", reconnect);
        requestAccount(context, result, options);
    }

    /**
     *  Interface used as a callback to return the removing result.
     */
    interface AccountRemoveCallback {
        /**
         *  Called when an account removing result is concluded by the AccountChooser.
         *
         *  @param   result  The result of the removing account operation.
         *          <ul>
         *              <li>TRUE - success.</li>
         *              <li>FALSE - operation failed.</li>
         *          </ul>
         *
         */
        void onResult(boolean result);
    }
}
