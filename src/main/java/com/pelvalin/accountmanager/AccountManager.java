/*
 * Refreshes the stored XMPP password of each logged-in app account through a REST exchange with
 * its server. requestXMPPAccountUpdate reads each account's saved name, password, protocol, host
 * and port, then getRESTJWTToken posts the credentials to obtain a JWT. getXMPPAccount uses that
 * JWT to fetch an XMPP auth token, and updateXMPPAccount stores it as the account password. Both
 * requests run asynchronously on the shared OkHttp client built in getRESTJWTToken, and
 * updateXMPPAccount relies on the platform account manager stored during the account loop, so the
 * steps must run in this order. Every outcome reaches the caller only through the
 * XMPPAccountUpdated callback.
 */
package com.pelvalin.accountmanager;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;

import com.pelvalin.logger.Log;
import com.pelvalin.network.Protocol;
import com.pelvalin.security.SSLContextManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    private static final String TAG = AccountManager.class.getName();

    /**
     * Content type of the JWT request body built in getRESTJWTToken.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String ACCOUNT_TYPE = "com.pelvalin.integratech";
    /**
     * Derived type string, the base type followed by ".account.xmpp".
     */
    public static final String ACCOUNT_TYPE_XMPP = ACCOUNT_TYPE + ".account.xmpp";

    /**
     * Account names are stored as username@server and are split on this separator.
     */
    public static final String SEPARATOR_USERNAME_SERVER = "@";

    public static final String AUTH_TOKEN_TYPE_JWT = "JWT";
    private static final String KEY_REST_HEADER_AUTH = "Authorization";
    private static final String KEY_REST_HEADER_AUTH_PRE_VALUE = "Bearer ";
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_HOST = "key_host";
    public static final String KEY_PORT = "key_port";
    public static final String KEY_PROTOCOL = "key_protocol";
    public static final String KEY_EXPIRES_IN = "expires_in";
    public static final String KEY_ACCOUNT_OPTIONS = "com.pelvalin.account.options";
    public static final String KEY_ACCOUNT_DEFAULT = "account_default_state";
    public static final String VALUE_ACCOUNT_DEFAULT_TRUE = "account_default_true";
    public static final String VALUE_ACCOUNT_DEFAULT_FALSE = "account_default_false";
    public static final String KEY_ACCOUNT_LOGGED = "account_logged_state";
    public static final String VALUE_ACCOUNT_LOGGED_IN = "account_logged_in";
    public static final String VALUE_ACCOUNT_LOGGED_OUT = "account_logged_out";
    public static final String KEY_ACCOUNT_REMOVED_BROADCAST = "com.pelvalin.account.removed";
    public static final String KEY_RESOLVE_TYPE = "key_resolve_type";

    /**
     * This holds the reference for the only and current instance of AccountManager
     */
    private static AccountManager self;

    /**
     * Assigned inside the loop of requestXMPPAccountUpdate and read later by updateXMPPAccount to
     * set the password, so it must be set before any token chain finishes.
     */
    private android.accounts.AccountManager am;
    /**
     * Rebuilt on every getRESTJWTToken call and reused by getXMPPAccount for the second request of
     * the same chain.
     */
    private OkHttpClient clientOK;

    /**
     * Private constructor
     */
    private AccountManager() {

    }

    /**
     * Called from OkHttp's background callback threads, not the caller's thread; onUpdate fires
     * only after the new password is stored.
     */
    public interface XMPPAccountUpdated {
        void onError(Exception e);

        void onUpdate();
    }

    /**
     * @return the only and current instance of AccountManager
     */
    public static AccountManager get() {
        // The instance is created lazily on the first call and returned on every later call.
        if (self == null) {
            self = new AccountManager();
        }
        return self;
    }

    /**
     * @param context Application context
     * @param accountType the account type to look up
     * @return the array of {@link android.accounts.Account Accounts}
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    @NonNull
    public Account[] getAccountsByType(Context context, String accountType) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("Invalid account type");
        }
        // From Android M onward the lookup is limited to accounts visible to this app's package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return android.accounts.AccountManager.get(context).getAccountsByType(accountType);
        } else {
            return android.accounts.AccountManager.get(context).getAccountsByTypeForPackage(accountType,
                    context.getPackageName());
        }
    }

    /**
     * Updates the current XMPP {@link Account Account}
     * @param context Application context
     */
    public void requestXMPPAccountUpdate(Context context, XMPPAccountUpdated result) {
        // Each account of the base type is checked, so several logged-in accounts start several
        // independent chains and may invoke result more than once; if none is logged in, result is
        // never called.
        for (Account account : getAccountsByType(context, ACCOUNT_TYPE)) {
            am = android.accounts.AccountManager.get(context);
            Log.d(TAG, "[requestXMPPAccountUpdate]" +
                    " name: " + account.name +
                    " logged in: " + am.getUserData(account, KEY_ACCOUNT_LOGGED));
            if (VALUE_ACCOUNT_LOGGED_IN.equals(am.getUserData(account, KEY_ACCOUNT_LOGGED))) {
                String domain = account.name.split(SEPARATOR_USERNAME_SERVER)[1];
                String username = account.name.split(SEPARATOR_USERNAME_SERVER)[0];
                String password = am.getPassword(account);
                Protocol protocol = Protocol.getProtocol(am.getUserData(account, KEY_PROTOCOL));
                String host = am.getUserData(account, KEY_HOST);
                Integer port;
                try {
                    // A missing port value makes Integer.valueOf throw NumberFormatException,
                    // which leaves port null so the address falls back to 443.
                    port = Integer.valueOf(am.getUserData(account, KEY_PORT));
                } catch (NumberFormatException e) {
                    port = null;
                }
                try {
                    // Only synchronous failures, such as JSON or SSL setup errors, are caught
                    // here; network errors arrive later through the callbacks.
                    getRESTJWTToken(context, protocol, domain, port, host, username, password, result);
                } catch (Exception e) {
                    result.onError(e);
                }
            }
        }
    }

    private String getAbsoluteUrl(String protocol, @NonNull String host, @NonNull String path) {
        return protocol + "://" + host + "/" + path;
    }

    private void getRESTJWTToken(final Context context, @NonNull Protocol protocol, @NonNull final String domain,
                                 @Nullable Integer port, @Nullable String host, @NonNull String username,
                                 @NonNull String password, final XMPPAccountUpdated result) throws JSONException,
            NoSuchAlgorithmException, KeyManagementException {

        String protocolString = Protocol.HTTPS.toString();

        // With no stored protocol, HTTPS is used and any stored port is replaced by 443.
        if (protocol != null) {
            protocolString = protocol.toString();
        } else {
            port = 443;
        }

        final String finalProtocolString = protocolString;

        SSLContextManager instance = SSLContextManager.getInstance(context);
        SSLContext sslContext = instance.getSSLContext();

        // The client uses the SSL context, trust manager and hostname verifier supplied by
        // SSLContextManager for both requests of the chain.
        clientOK = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), instance.getTrustManager())
                .hostnameVerifier(instance.getHostnameVerifier())
                .build();

        // An empty or null stored host makes the request go to the account's domain itself.
        String server = TextUtils.isEmpty(host)? domain: host;

        // A null or non-positive port becomes ":443" whatever the protocol; host empty, domain
        // "example.org" and port 5280 give "example.org:5280".
        final String finalServerAddress = server +
                ((port != null && port > 0)? ":" + port: ":443");
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("username", username);
        requestJSON.put("password", password);
        requestJSON.put("grant_type", "password");

        RequestBody body = RequestBody.create(JSON, requestJSON.toString());

        // The Host header always carries the account domain, even when the connection goes to a
        // separately stored host.
        Request request = new Request.Builder()
                .addHeader("Host", domain)
                .url(getAbsoluteUrl(protocolString, finalServerAddress, "api/jwt/"))
                .post(body)
                .build();

        clientOK.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "[authenticate - onFailure] e: " + e);
                result.onError(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Non-2xx responses close the response and report its status message as an
                // IllegalStateException.
                if (response.isSuccessful()) {
                    try {
                        final ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            result.onError(new IllegalArgumentException("Response body is null"));
                            return;
                        }
                        // The body is read fully into a string before the response is closed; a
                        // missing "access_token" key throws JSONException, which goes to onError.
                        JSONObject accessTokenJSON = new JSONObject(responseBody.string());
                        response.close();
                        String authToken = accessTokenJSON.getString("access_token");
                        // Passes on the already built server address and protocol so the second
                        // request targets the same endpoint.
                        getXMPPAccount(context, domain, finalProtocolString, finalServerAddress, authToken, result);
                    } catch (JSONException e) {
                        result.onError(e);
                    }
                } else {
                    response.close();
                    result.onError(new IllegalStateException(response.message()));
                }
            }
        });
    }

    private void getXMPPAccount(final Context context, String domain, String protocol, String serverAddress, String JWT,
                                final XMPPAccountUpdated result) {

        Request request = new Request.Builder()
                .url(getAbsoluteUrl(protocol, serverAddress, "api/xmpp_configuration/"))
                .addHeader("Host", domain)
                .addHeader(KEY_REST_HEADER_AUTH, KEY_REST_HEADER_AUTH_PRE_VALUE + JWT)
                .get()
                .build();

        clientOK.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                result.onError(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        final ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            result.onError(new IllegalArgumentException("Response body is null"));
                            return;
                        }
                        // A successful body must hold "xmpp_auth_token"; its value becomes the new
                        // account password.
                        JSONObject authTokenJSON = new JSONObject(responseBody.string());
                        response.close();
                        String xmppAuthToken = authTokenJSON.getString("xmpp_auth_token");
                        updateXMPPAccount(context, xmppAuthToken, result);
                    } catch (JSONException e) {
                        result.onError(e);
                    }
                } else {
                    Response networkResponse = response.networkResponse();
                    response.close();
                    // Concatenating with an empty string reports the network response's text, or
                    // "null" when none exists.
                    result.onError(new IllegalStateException(networkResponse + ""));
                }
            }
        });
    }

    private void updateXMPPAccount(Context context, String authToken, XMPPAccountUpdated result) {

        // Looks up accounts of the type named by the account_type string resource rather than
        // ACCOUNT_TYPE.
        Account[] accounts = getAccountsByType(context, context.getString(R.string.account_type));

        // Exactly one matching account is required; zero or several both report the same
        // IllegalStateException and leave the password unchanged.
        if (accounts.length == 1) {
            Account account = accounts[0];
            am.setPassword(account, authToken);
            result.onUpdate();
        } else {
            result.onError(new IllegalStateException("There are too many XMPP accounts saved"));
        }
    }
}
