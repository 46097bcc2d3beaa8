/*
 * Answers the system AccountManager for the XMPP account type. It refuses to add accounts with an
 * error bundle and always allows removal, first sending an in-app broadcast when the account's
 * user data asks for it. The account's stored password is returned as its auth token. Property
 * editing, credential checks and updates, and token labels all return null, and hasFeatures
 * reports false.
 */
package com.pelvalin.xmppservice;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the XMPP account type. The app adds these accounts itself (ServiceManager), with the XMPP
 * password that the REST server handed out, so the password is also the account's token.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * Only the app adds XMPP accounts, after a sign-in.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "XMPP accounts are added by signing in to the app");
        return result;
    }

    /**
     * Removal is allowed; an account flagged for it announces its removal, so the app stops its session.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        // The flag must be the exact string "true"; a missing flag gives null and no broadcast.
        // setPackage keeps the broadcast inside this app, and the extras tell the receiver which
        // account is going.
        if ("true".equals(AccountManager.get(context).getUserData(account, "com.pelvalin.event.remove.fire"))) {
            Intent intent = new Intent("com.pelvalin.account.removed").setPackage(context.getPackageName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            context.sendBroadcast(intent);
        }
        Bundle result = new Bundle();
        // Removal is allowed whether or not the broadcast went out.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is read from AccountManager on every call and is never cached; an account
        // without a stored password gives a null token.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // False for any feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
