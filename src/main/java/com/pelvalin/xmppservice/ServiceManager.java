/*
 * Manages one Android system account, whose type comes from a resource string, and drives the XMPP
 * service's lifecycle from it. Callers first store settings with saveAccount or setAccount, which
 * write the connection settings into the account's user data. Then login checks that exactly one
 * such account exists. It either binds to the already running service or starts it with an Intent
 * carrying a ResultReceiver, which turns the service's integer codes into OperationResult
 * callbacks. logout removes the account and stops the service; destroy drops the binding and the
 * receiver. The handler, resultReceiver, serviceConnection and bindContext fields are shared by
 * login, unbind and destroy.
 */
package com.pelvalin.xmppservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvalin.logger.Log;
import com.pelvalin.xmpp.smack.SmackService;

import java.lang.ref.WeakReference;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getName();
    // The no-argument Handler binds to the Looper of the constructing thread, so the manager must
    // be created on a thread that has one, or construction throws. Both login result callbacks and
    // AccountManager removal callbacks are dispatched through it.
    private final Handler handler = new Handler();
    private String host;
    private String bosh;
    @Nullable
    private String server;
    private int port;
    private String domain;
    private String user;
    private String password;
    private String accountType;
    // -1 is both the default and the lowest value setAccount accepts.
    private long expire = -1;
    private Class service;
    private static final String KEY_BOSH = "bosh";
    private static final String KEY_SERVER = "server";
    // Stored as "true" when an account is saved, and set to "false" on the account just before
    // this class removes it.
    public static final String KEY_FIRE_REMOVE_EVENT = "com.pelvalin.event.remove.fire";
    // Receiver for the pending login. It is replaced by each login, cleared after it handles a
    // result, and cleared by destroy.
    private ResultReceiver resultReceiver;
    private ServiceConnection serviceConnection;
    // Application context that performed the bind; unbind must use this same context together with
    // serviceConnection.
    private Context bindContext;

    // Only service is checked here; a null context throws a NullPointerException on the next lines
    // instead.
    public ServiceManager(@NonNull Context context, @NonNull Class service) throws IllegalArgumentException {
        if (service == null) {
            throw new IllegalArgumentException("The service is null");
        }
        this.service = service;
        // If this resolves to an empty string, getAccountsByType returns no accounts. login then
        // fails with ERROR_INVALID_STATE, and saveAccount always takes the setAccount path.
        accountType = context.getApplicationContext().getResources().getString(R.string.account_type);
    }

    /**
     * Unbinds and drops the reference to the {@link android.content.ServiceConnection}
     * and drops the {@link android.os.ResultReceiver}
     */
    public void destroy() {
        // Unbinding happens before the receiver is dropped, so a destroyed manager holds neither
        // the binding nor the pending login receiver.
        unbind();
        resultReceiver = null;
    }

    private void unbind() {
        // Unbinding is skipped unless a bind happened. unbindService throws
        // IllegalArgumentException for a connection that is not registered; that is logged and
        // swallowed.
        if (serviceConnection != null && bindContext != null) {
            try {
                bindContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unbind: " + e.getMessage());
            }
        }
        // Cleared even when unbinding failed; bindContext is kept and reused by the next bind.
        serviceConnection = null;
    }

    public String getBosh() {
        return bosh;
    }

    public String getUser() {
        return user;
    }

    /**
     * Logs in the user against the service.
     * If the service is already running it is bound,
     * otherwise it is started.
     * @param forceLogin forces a login on the already running service
     */
    public synchronized void login(@NonNull Context context, boolean forceLogin, final OperationResult result) {
        final Account[] accountsByType = getAccountsByType(context, accountType);
        // When the service already reports CONNECTED, success is reported immediately without
        // touching the service, and forceLogin is ignored.
        if (XMPPService.getState() == SmackService.State.CONNECTED) {
            result.onResult();
        } else {
            Log.d(TAG, "Accounts found number: " + accountsByType.length);
            // Exactly one account is required; zero or several accounts end in
            // ERROR_INVALID_STATE.
            if (accountsByType.length == 1) {
                Log.d(TAG, "Sending intent to service...");
                final Intent intent = new Intent(context, service);
                // Held weakly so the receiver and connection do not keep the caller's callback
                // alive; if it has been collected, results are only logged.
                final WeakReference<OperationResult> resultReference = new WeakReference<>(result);
                // Results arrive on the handler's thread. Any previous pending receiver is simply
                // overwritten.
                resultReceiver = new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(final int resultCode, Bundle resultData) {
                        Log.d(TAG, "Intent result received: " + resultCode);
                        final OperationResult operationResult = resultReference.get();
                        if (operationResult == null) {
                            Log.e(TAG, "[onReceiveResult] Result callback is null");
                            return;
                        }
                        // Only success is reposted to the main looper; the error branches below
                        // call onError directly on the handler's thread. A code matching none of
                        // these branches, for example LOGIN_TIMED_OUT, produces no callback, but
                        // the receiver is still cleared.
                        if (resultCode == StatusCodes.LOGGED_IN.getCode()) { // Logged in
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Log.i(TAG, "Log in succeeded");
                                operationResult.onResult();
                            });

                        } else if (resultCode
                                == StatusCodes.ERROR_LOG_IN_FAILED.getCode()) { // Failed to log in
                            operationResult.onError(new IllegalStateException(),
                                    StatusCodes.ERROR_LOG_IN_FAILED);
                            Log.e(TAG, "Log in failed");
                        } else if (resultCode
                                == StatusCodes.ERROR_ALREADY_LOGGED_IN.getCode()) { // Already logged in
                            operationResult.onError(new IllegalStateException("Already logged in"),
                                    StatusCodes.ERROR_ALREADY_LOGGED_IN);
                            Log.e(TAG, "Already logged in");
                        } else if (resultCode
                                == StatusCodes.ERROR_MISSING_PARAMETER.getCode()) { // Missing parameter
                            operationResult.onError(new IllegalStateException("Log in failed: missing parameter"),
                                    StatusCodes.ERROR_MISSING_PARAMETER);
                            Log.e(TAG, "Log in failed: missing parameter");
                        } else if (resultCode
                                == StatusCodes.ERROR_INVALID_STATE.getCode()) {  // Invalid state
                            operationResult.onError(new IllegalStateException("Log in failed: invalid state"),
                                    StatusCodes.ERROR_INVALID_STATE);
                            Log.e(TAG, "Log in failed: invalid state");
                        } else if (resultCode
                                == StatusCodes.ERROR_INVALID_PARAMETERS.getCode()) { // Invalid parameters
                            operationResult.onError(new IllegalStateException("Log in failed: invalid parameters"),
                                    StatusCodes.ERROR_INVALID_PARAMETERS);
                            Log.e(TAG, "Log in failed: invalid parameters");
                        } else if (resultCode
                                == StatusCodes.ERROR_UNEXPECTED.getCode()) { // Unexpected, such as a TLS error
                            operationResult.onError(new IllegalStateException("Log in failed: unexpected error"),
                                    StatusCodes.ERROR_UNEXPECTED);
                            Log.e(TAG, "Log in failed: unexpected error");
                        }
                        // Clears the manager's field, not a local, so a later login starts with no
                        // stale receiver.
                        resultReceiver = null;
                    }
                };
                // The same intent, with the receiver attached, is used for either binding or
                // starting below.
                intent.putExtra("receiver", resultReceiver);
                // A running service is bound to, so forceLogin can reach it; otherwise it is
                // started, and the outcome arrives only through the receiver.
                if (XMPPService.serviceRunning) {
                    Log.e(TAG, "login: bindService is being called");
                    // Drops any earlier connection first, so at most one binding is held at a
                    // time.
                    unbind();
                    // The application context is used so the binding is tied to the application
                    // rather than to the caller's context.
                    bindContext = context.getApplicationContext();
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.d(TAG, "onServiceConnected: forceLogin: " + forceLogin);
                            // The IBinder is cast to XMPPService.XMPPServiceInterface; forceLogin
                            // runs only when requested.
                            if (forceLogin) {
                                ((XMPPService.XMPPServiceInterface) service).forceLogin();
                            }
                            // Success is reported as soon as the bind completes, not when a login
                            // result arrives. It hops to the main looper and then onto an
                            // AsyncTask background thread, so onResult runs off the main thread on
                            // this path.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Log.i(TAG, "Log in succeeded");
                                AsyncTask.execute(() -> {
                                    Log.d(TAG, "KEEP_LOGGED_IN flag set");
                                    final OperationResult operationResult = resultReference.get();
                                    if (operationResult == null) {
                                        Log.e(TAG, "[onServiceConnected] Result callback is null");
                                        return;
                                    }
                                    operationResult.onResult();
                                });
                            });

                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.d(TAG, "onServiceDisconnected: ");
                            // Losing the connection, for example when the service process dies, is
                            // reported as ERROR_LOG_IN_FAILED.
                            final OperationResult operationResult = resultReference.get();
                            if (operationResult == null) {
                                Log.e(TAG, "[onServiceDisconnected] Result callback is null");
                                return;
                            }
                            operationResult.onError(new IllegalStateException("Service disconnected"),
                                    StatusCodes.ERROR_LOG_IN_FAILED);
                        }
                    };
                    // The boolean returned by bindService is only logged, and a SecurityException
                    // is only logged. In either failure case the caller gets no callback on this
                    // path.
                    try {
                        Log.i(TAG, "bindService result: "
                                + bindContext.bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT));
                    } catch (SecurityException e) {
                        Log.e(TAG, "login: bindService: " + e.getMessage());
                    }
                } else {
                    // From Android O on, a background start needs startForegroundService, and the
                    // started service must then call startForeground promptly or the system stops
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A null ComponentName means no matching service was found, which is
                        // reported as ERROR_FAILED_TO_START_SERVICE.
                        if (context.startForegroundService(intent) != null) {
                            Log.d(TAG, "Service started");
                        } else {
                            result.onError(new IllegalStateException("Service could not be started"),
                                    StatusCodes.ERROR_FAILED_TO_START_SERVICE);
                            Log.e(TAG, "Failed to start service");
                        }
                    } else {
                        if (context.startService(intent) != null) {
                            Log.i(TAG, "Service started");
                        } else {
                            result.onError(new IllegalStateException("Service could not be started"),
                                    StatusCodes.ERROR_FAILED_TO_START_SERVICE);
                            Log.e(TAG, "Failed to start service");
                        }
                    }
                }
            } else {
                result.onError(new IllegalStateException("Account number is not 1"),
                        StatusCodes.ERROR_INVALID_STATE);
                Log.e(TAG, "Account not found");
            }
        }
    }

    /**
     * Signs out the current user from the
     * service: removes the account and
     * stops the service.
     */
    public synchronized void logout(@NonNull Context context, OperationResult result) {
        Log.d(TAG, "Sending intent to service...");
        final Intent intent = new Intent(context, service);
        // Account removal is asynchronous and its outcome is only logged. The service is stopped
        // right away without waiting for it, and the caller's result reflects only stopService.
        removeAccount(context, new OperationResult() {
            @Override
            public void onError(Exception e, StatusCodes code) {
                android.util.Log.e(TAG, "[logout] remove XMPP account onError code: " + code);
            }

            @Override
            public void onResult() {
                android.util.Log.e(TAG, "[logout] remove XMPP account onResult");
            }
        });
        // stopService returns false when no matching service was running, which is reported as
        // ERROR_ALREADY_LOGGED_OUT.
        if (context.stopService(intent)) {
            result.onResult();
            Log.i(TAG, "Logged out");
        } else {
            result.onError(new IllegalStateException("Service already stopped"),
                    StatusCodes.ERROR_ALREADY_LOGGED_OUT);
            Log.e(TAG, "Already logged out");
        }
    }

    /**
     * Removes the account from the system
     */
    public synchronized void removeAccount(@NonNull Context context, final OperationResult result) {
        Log.i(TAG, "Removing account...");
        // Adapts the boolean result to OperationResult. A false result, which comes from zero or
        // several accounts or a refused removal, becomes ERROR_FAILED_TO_REMOVE.
        removeAccount(context, new AccountOperationResult() {
            @Override
            public void onError(Exception e, StatusCodes code) {
                result.onError(e, code);
                Log.e(TAG, "Unexpected error");
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    result.onResult();
                    Log.i(TAG, "Account removed");
                } else {
                    result.onError(new IllegalStateException("Account removal failed"),
                            StatusCodes.ERROR_FAILED_TO_REMOVE);
                }
            }
        });
    }

    /**
     * Updates the password of an existing account,
     * otherwise saves a new account with the given
     * connection settings
     */
    public void saveAccount(@NonNull Context context,
                            @NonNull String user, @NonNull String password,
                            @Nullable String host, int port, @NonNull String domain,
                            @Nullable String bosh, @Nullable String server,
                            long expire, @NonNull OperationResult result) {
        // With any existing account, only the password is updated, and user, host, port, domain,
        // bosh, server and expire are ignored. Without an account, a fresh one is created.
        if (getAccountsByType(context, accountType).length >= 1) {
            updateAccount(context, password, result);
        } else {
            setAccount(context, user, password, host, port, domain,
                    bosh, server, expire, result);
        }
    }

    /**
     * Stores the account settings and saves the account,
     * replacing any existing one
     * @param user username
     * @param password password
     * @param host host, the domain is used when empty
     * @param port port, 5222 is used when not positive
     * @param domain domain
     * @param bosh BOSH connection URL
     * @param expire expiration date timestamp
     * @param result callback executed when the operation ends
     */
    public synchronized void setAccount(@NonNull Context context, @NonNull String user, @NonNull String password,
                                        @Nullable String host, int port, @NonNull String domain,
                                        @Nullable String bosh, @Nullable String server, long expire,
                                        @NonNull final OperationResult result) throws IllegalArgumentException {
        // Any expire below -1 is rejected, so for example -2 throws, while -1 and 0 are accepted.
        if (user == null || password == null || domain == null
                || expire < -1 || result == null) {
            Log.e(TAG, "Invalid account arguments");
            throw new IllegalArgumentException();
        }
        Log.i(TAG, "Setting account username:" + user + " domain: " + domain);
        // Fields are set before the save completes, so getUser and getBosh return the new values
        // even if saving later fails.
        this.user = user;
        this.password = password;
        // An empty or null host falls back to the domain; for example host "" with domain d stores
        // host d.
        if (TextUtils.isEmpty(host)) {
            this.host = domain;
        } else {
            this.host = host;
        }
        // A port of 0 or below becomes 5222; for example port -1 is stored as 5222.
        if (port > 0) {
            this.port = port;
        } else {
            this.port = 5222;
        }
        this.domain = domain;
        this.bosh = bosh;
        this.server = server;
        this.expire = expire;
        Log.i(TAG, "Saving account...");
        // saveAccountClean removes any existing account before adding the new one, so the previous
        // settings are replaced as a whole.
        saveAccountClean(context, new AccountOperationResult() {
            @Override
            public void onError(Exception e, StatusCodes code) {
                result.onError(e, code);
                Log.e(TAG, "Failed to save account");
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    result.onResult();
                    Log.i(TAG, "Account saved");
                } else {
                    result.onError(new IllegalStateException("Account could not be saved"),
                            StatusCodes.ERROR_UNEXPECTED);
                    Log.e(TAG, "Failed to save account");
                }
            }
        });
    }

    /**
     * Updates the account's password without wiping
     * all the other information on it.
     */
    public void updateAccount(@NonNull Context context, String password,
                              final OperationResult result) {
        // The field is updated even when no account exists; in that case nothing is written and
        // result is never called.
        this.password = password;
        if (getAccountsByType(context, accountType).length >= 1) {
            // Accounts are queried a second time here, and the first one is used if several exist.
            final Account account = getAccountsByType(context, accountType)[0];
            AccountManager.get(context).setPassword(account, password);
            result.onResult();
        }
    }

    @SuppressLint("MissingPermission")
    private Account[] getAccountsByType(@NonNull Context context, String accountType) {
        // Skips the lookup entirely for an empty type, returning an empty array.
        if (TextUtils.isEmpty(accountType)) {
            return new Account[0];
        }
        // Delegates to the application's own account manager wrapper rather than the platform
        // AccountManager.
        return com.pelvalin.accountmanager.AccountManager.get().getAccountsByType(context, accountType);
    }

    private void removeAccount(@NonNull Context context,
                               final AccountOperationResult result) {
        final Account[] accounts = getAccountsByType(context, accountType);
        final AccountManager accountManager = AccountManager.get(context);
        // Only a single account is removed; zero or several accounts yield onResult(false)
        // synchronously.
        if (accounts.length == 1) {
            final Account account = accounts[0];
            accountManager.setUserData(account, KEY_FIRE_REMOVE_EVENT, "false");
            // The platform callback runs on handler's thread. future.getResult can throw if
            // removal was cancelled or the authenticator failed, which is reported as
            // ERROR_FAILED_TO_REMOVE.
            accountManager.removeAccount(account,
                future -> {
                    try {
                        result.onResult(future.getResult());
                    } catch (Exception e) {
                        result.onError(e, StatusCodes.ERROR_FAILED_TO_REMOVE);
                    }
                }, handler);
        } else {
            result.onResult(false);
        }
    }

    private void saveAccount(@NonNull AccountManager accountManager,
                             final AccountOperationResult result) {
        // All settings are stored as strings; for example port 5222 becomes "5222" and expire -1
        // becomes "-1".
        Bundle data = new Bundle();
        data.putString("host", host);
        data.putString("port", Integer.toString(port));
        data.putString("domain", domain);
        data.putString(KEY_BOSH, bosh);
        data.putString(KEY_SERVER, server);
        data.putString("expire", Long.toString(expire));
        data.putString(KEY_FIRE_REMOVE_EVENT, "true");
        // addAccountExplicitly returns false if an account with this name and type already exists,
        // which setAccount reports as ERROR_UNEXPECTED.
        result.onResult(accountManager.addAccountExplicitly(
                new Account(user, accountType), password, data));
    }

    private void saveAccountClean(@NonNull Context context,
                                  final @NonNull AccountOperationResult result) {
        final Account[] accounts = getAccountsByType(context, accountType);
        final AccountManager accountManager = AccountManager.get(context);
        // With no account, the new one is saved immediately. Otherwise the old one is removed
        // first and the new one is saved from the removal callback. With several accounts, removal
        // reports ERROR_FAILED_TO_REMOVE and nothing is saved.
        if (accounts.length == 0) {
            saveAccount(accountManager, result);
        } else {
            removeAccount(context, new OperationResult() {
                @Override
                public void onError(Exception e, StatusCodes code) {
                    result.onError(e, code);
                }

                @Override
                public void onResult() {
                    saveAccount(accountManager, result);
                }
            });
        }
    }

    // Internal variant of the result callback that carries the boolean outcome of an
    // AccountManager call, so callers can turn false into their own status code.
    private interface AccountOperationResult {
        void onError(Exception e, StatusCodes code);

        void onResult(boolean success);
    }

    /**
     * Result of an operation
     */
    public interface OperationResult {
        /**
         * Task performed with success
         */
        void onResult();

        /**
         * Task interrupted by an error
         * (such as an exception)
         */
        void onError(Exception e, StatusCodes code);
    }
}
