/*
 * Answers AccountManager requests as this app's account authenticator. Adding an account, or
 * asking for a token when no password is stored, returns an Intent for a login screen that carries
 * the caller's response object. A token request returns a cached token at once. Otherwise it signs
 * in through RESTClient using the stored password and user data, and delivers the token later
 * through that response. Removal is always allowed, but may first send a broadcast and remove a
 * matching XMPP account while stopping XMPPService.
 */
package com.pelvalin.integratech.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.network.Protocol;
import com.pelvalin.network.ResolveType;
import com.pelvalin.xmppservice.XMPPService;

@SuppressWarnings("WeakerAccess")
class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Options key whose value is copied into the login Intent as an extra of the same name.
     */
    static final String KEY_PACKAGE_NAME = "androidPackageName";
    /**
     * Boolean options flag; when true, getAuthenticatorActivityBundle builds an Intent with no
     * target class instead of one for AuthenticatorActivity.
     */
    public static final String KEY_ACCOUNT_RECONNECT = "RECONNECT";
    private static final String TAG = AccountAuthenticator.class.getName();

    /**
     * Used for AccountManager lookups, the removal broadcast and stopping XMPPService.
     */
    private final Context context;

    AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // No account is created here; the caller gets an Intent for the login screen with the
        // response attached.
        return getAuthenticatorActivityBundle(response, options);
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        // KEY_BOOLEAN_RESULT is true on every path, so removal always goes ahead, and the steps
        // below are only side effects.
        Bundle result = new Bundle();

        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

        AccountManager accountManager = AccountManager.get(context);

        // The broadcast goes out only when this account's user data holds exactly the string
        // "true" for the flag.
        if ("true".equals(accountManager.getUserData(account, "com.pelvalin.event.remove.fire"))) {
            Intent intent = new Intent();

            intent.setAction("com.pelvalin.account.removed");
            // Explicit, as the manifest's receiver gets no implicit broadcast from Android 8 on.
            intent.setPackage(context.getPackageName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);

            context.sendBroadcast(intent);
        }

        // This helper comes from the com.pelvalin.accountmanager package, not
        // android.accounts.AccountManager, and supplies the accounts of the xmpp type.
        Account[] accounts = com.pelvalin.accountmanager.AccountManager.get().getAccountsByType(context, "com.pelvalin.integratech.account.xmpp");

        // The xmpp account is removed only when three things hold: it is the only one, this
        // account is marked logged in, and its name plus "@" plus its domain equals this account's
        // key_user_jid. For example, name "user" with domain "host" must match "user@host".
        if (1 == accounts.length)
            if ("account_logged_in".equals(accountManager.getUserData(account, "account_logged_state")))
                if ((accounts[0].name + "@" + accountManager.getUserData(accounts[0], "domain")).equals(accountManager.getUserData(account, "key_user_jid"))) {
                    // With a null handler, the callback runs on the main thread; it only logs.
                    accountManager.removeAccount(accounts[0], accountManagerFuture ->
                            Log.d(TAG, "getAccountRemovalAllowed: Success removed account"), null);

                    context.getApplicationContext().stopService(new Intent(context, XMPPService.class));
                }

        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        final AccountManager accountManager = AccountManager.get(context);
        // A token already cached for this type is returned at once, with no server call.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            final String password = accountManager.getPassword(account);

            // Without a stored password, the caller gets the login-screen Intent built from
            // options instead.
            if (null != password)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final String domain = accountManager.getUserData(account, "domain");
                        String username = account.name;

                        // Only the part before the first "@" is sent, so account name "user@host"
                        // becomes "user".
                        if (account.name.contains("@")) username = account.name.split("@")[0];

                        final String USERNAME = username;
                        // Port, protocol, host and resolve type are read as strings from the
                        // account's user data and converted here.
                        final int PORT = Integer.parseInt(accountManager.getUserData(account, "key_port"));
                        final Protocol PROTOCOL = Protocol.getProtocol(accountManager.getUserData(account, "key_protocol"));
                        final String HOST = accountManager.getUserData(account, "key_host");
                        ResolveType resolveType =
                                ResolveType.getResolveType(accountManager.getUserData(account,
                                        "key_resolve_type"));

                        RESTClient.getInstance().authenticate(PROTOCOL,
                                domain,
                                PORT,
                                HOST,
                                USERNAME,
                                password,
                                new AuthenticationResultReceiver() {
                                    @Override
                                    public void onError(int resultCode,
                                                        String error) {
                                        Log.e(TAG, "onError: "+error+ " code: "+resultCode);
                                        // The REST result code is translated by
                                        // getAccountManagerCode and also added to the end of the
                                        // message.
                                        response.onError(getAccountManagerCode(resultCode), error + " code:" + resultCode);
                                    }

                                    @Override
                                    public void onSuccess(int resultCode,
                                                          String id,
                                                          Integer jId,
                                                          Protocol protocol,
                                                          String token,
                                                          long expires,
                                                          ResolveType resolveType) {
                                        // The token is cached under "JWT" whatever authTokenType
                                        // was requested, so a later peekAuthToken for "JWT"
                                        // returns it.
                                        accountManager.setAuthToken(account, "JWT", token);

                                        response.onResult(getAuthTokenBundle(account.name, account.type, token));
                                    }
                                },
                                resolveType);
                    }
                });
            else return getAuthenticatorActivityBundle(response, options);
        } else return getAuthTokenBundle(account.name, account.type, authToken);

        // The result is delivered asynchronously through the response
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only "JWT" has a label; any other type gets null.
        if ("JWT".equals(authTokenType))
            return "JSON Web Token";
        else return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        // Reports false, so no requested feature is ever confirmed.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Builds the result bundle for a granted token: account name, account type and the token.
     */
    private Bundle getAuthTokenBundle(String name, String accountType, String token) {
        final Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);

        return bundle;
    }

    private Bundle getAuthenticatorActivityBundle(AccountAuthenticatorResponse response, Bundle options) {
        final Bundle bundle = new Bundle();

        // In the reconnect branch, the Intent names no component and carries only the response,
        // options and package-name extras.
        if (null != options && options.getBoolean(KEY_ACCOUNT_RECONNECT)) {
            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            intent.putExtra("com.pelvalin.account.options", options);
            intent.putExtra(KEY_PACKAGE_NAME, options.getString(KEY_PACKAGE_NAME));

            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        // In the default branch, options may be null; then only the package-name extra is skipped,
        // and the options extra is stored as null.
        Intent intent = new Intent(context, AuthenticatorActivity.class);

        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("com.pelvalin.account.options", options);

        if (null != options) intent.putExtra(KEY_PACKAGE_NAME, options.getString(KEY_PACKAGE_NAME));

        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    // Maps REST client error codes to AccountManager error codes
    private int getAccountManagerCode(int httpCode) {
        // -105 becomes ERROR_CODE_NETWORK_ERROR and 0 becomes ERROR_CODE_BAD_ARGUMENTS. Any
        // unlisted code, such as 401, falls to ERROR_CODE_UNSUPPORTED_OPERATION.
        switch (httpCode) {
            case -106:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            case -105:
                return AccountManager.ERROR_CODE_NETWORK_ERROR;

            case -107:
                return AccountManager.ERROR_CODE_BAD_REQUEST;

            case 0:
                return AccountManager.ERROR_CODE_BAD_ARGUMENTS;

            default:
                return AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION;
        }
    }
}
