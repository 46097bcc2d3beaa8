/*
 * Runs the sign-in screen, which checks a user address and password against a REST endpoint and
 * returns the resulting account and token through the account framework. A login makes one direct
 * attempt with any known host, port and protocol, using an A-record lookup when no resolve type is
 * known. At the same time DomainResolver looks up an SRV record and, on Wi-Fi, an mDNS entry, and
 * each endpoint it reports is passed to authenticateREST. REST results arrive in
 * authenticationResultReceiver, which either finishes through sendAccountAsResult or reports
 * through handleFailedLogIn. The isLogging flag, changed only by toggleGUIElementsState, is read
 * by these callbacks so that results arriving after a back-press cancel are dropped.
 */
package com.pelvalin.integratech.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.network.Protocol;
import com.pelvalin.network.ResolveType;
import com.pelvalin.network.ServiceInfo;
import com.pelvalin.resources.Toast;
import com.pelvalin.security.SSLContextManager;
import com.pelvalin.xmppservice.ServiceManager;
import com.pelvalin.xmppservice.StatusCodes;
import com.pelvalin.xmppservice.XMPPService;

import java.util.Locale;
import java.util.Set;

/**
 * Extends AccountAuthenticatorActivity so that setAccountAuthenticatorResult delivers the login
 * extras to whoever asked for the account before finish() is called.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    public static final String KEY_USERNAME = "username";
    /**
     * Marks an unusable port. clearUserData and a back-press cancel set it, and
     * showAdvancedLoginDialog leaves it out of its intent.
     */
    public static final int PORT_INVALID = -1;
    private static final byte REQUEST_CODE_ACCOUNT_MANAGER_ACTIVITY = 1;
    private static final byte REQUEST_CODE_ADVANCED_DIALOG = 2;
    /**
     * Negative codes mark local failures and are kept apart from HTTP codes so that
     * handleFailedLogIn can give each one its own message.
     */
    private static final int KEY_INVALID_USER_NAME = -201;
    private static final int KEY_FAILED_TO_SAVE_ACCOUNT = -200;
    private static final String PACKAGE_SETTINGS = "com.android.settings";

    static final String TAG = AuthenticatorActivity.class.getCanonicalName();
    /**
     * Result code the advanced dialog returns to erase the stored endpoint of the typed account;
     * onActivityResult handles it.
     */
    static final byte RESULT_CLEAR_DATA = -3;

    private AccountChooser accountChooser;
    private ServiceManager XMPPServiceManager;
    private AccountManager am;
    private boolean isConnected;
    private boolean backPressedOnceToExit;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;

    @BindView(R.id.usernameEditText)
    EditText usernameEditText;
    @BindView(R.id.passwordTextInputLayout)
    TextInputLayout passwordTextInputLayout;
    @BindView(R.id.radioButtonSavePassword)
    CheckBox savePassword;
    @BindView(R.id.passwordEditText)
    TextInputEditText passwordEditText;
    @BindView(R.id.buttonLogin)
    Button loginButton;
    @BindView(R.id.authenticator_panel)
    CardView authenticatorPanel;
    @BindView(R.id.authenticator_activity_error_message)
    TextView errorMessageTextView;

    private AlertDialog.Builder noAccountFoundDialogBuilder;
    /**
     * True while a login is in flight. Only toggleGUIElementsState sets it, and the resolver and
     * REST callbacks test it to drop results that arrive after a cancel.
     */
    boolean isLogging;
    /**
     * Whether the last endpoint reported by the resolver came from its cache, as passed to
     * onResponse.
     */
    boolean isCached;
    private boolean useAdvancedOptions;
    /**
     * Set once a discovered endpoint is being tried, and cleared when a new login starts or mDNS
     * is resolved again.
     */
    boolean secondTime;
    /**
     * Part of the user address after the @. logIn sets it, and it is used for discovery, cache
     * invalidation and the SSL setup.
     */
    String domain;
    /**
     * Endpoint for the direct attempt. It is filled from a stored account, from the advanced
     * dialog or from a successful login, and clearUserData resets it.
     */
    @Nullable ResolveType resolveType;
    @Nullable Protocol protocol;
    @Nullable String host;
    Integer port;
    /**
     * Messages from failed lookups, passed as the hint to handleFailedLogIn, which only logs it.
     * resetData replaces it with an empty set.
     */
    Set<String> discoveryErrors = new ArraySet<>();
    private AuthenticationResultReceiver authenticationResultReceiver;
    private NetworkChangeReceiver receiver;

    /**
     * Resolver callbacks post their GUI work with runOnUiThread.
     */
    private DomainResolver.DomainResolverResponse domainResolverResponse = new DomainResolver.DomainResolverResponse() {
        @Override
        public void onError(Exception e) {
            Log.e(TAG, "[DomainResolverResponse] onError: " + e);
            // Each failed lookup adds its message. Once the resolver has nothing left running, the
            // login fails with code 0 (the timeout message), unless a direct A-record attempt is
            // still pending, in which case that attempt's own result decides.
            discoveryErrors.add(e.getMessage());
            if (!DomainResolver.getInstance(AuthenticatorActivity.this).isWorking()) {
                DomainResolver.getInstance(AuthenticatorActivity.this).stop();
                if (!aRecordWorking) {
                    runOnUiThread(() -> handleFailedLogIn(0, discoveryErrors.toString()));
                }
            }
        }

        @Override
        public void onResponse(@NonNull final ServiceInfo info, final boolean cached, final ResolveType type) {
            // A discovered endpoint is tried with isRetry false, so no new discovery starts.
            // fromAccount is cleared so that authenticateREST tries this endpoint even when it is
            // an mDNS one.
            resolveType = info.getType();
            isCached = cached;
            secondTime = true;
            runOnUiThread(() -> {
                Log.d(TAG, "[domainResolverResponse - onResponse] Try to authenticate. Service Info: " + info + ", cache state: " + cached + ", resolved type: " + type.name());
                fromAccount = false;
                authenticateREST(info, false, type);
            });
        }
    };

    /**
     * True while a direct A-record attempt is pending. While it is true, a discovery failure is
     * not shown, so the direct attempt can still succeed.
     */
    boolean aRecordWorking;
    /**
     * True when the endpoint came from a stored account picked in AccountManagerActivity.
     * Re-resolution then skips the cache (useCache = !fromAccount), and a stored mDNS endpoint is
     * not tried directly.
     */
    boolean fromAccount = false;
    /**
     * Set by showLogoutCauseOnTheGUI when the request has no calling package or comes from the
     * system settings app; it switches to a fresh REST client and saves the account here.
     */
    private boolean isAddingAccount = false;

    /**
     * Tracks connectivity so that a login is refused while no network is active.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isNetworkAvailable(context);
        }

        private boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the presence of an active network is checked, not whether it is connected.
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            if (networkInfo == null) {
                AuthenticatorActivity.this.isConnected = false;
                setInternetStatus(false);
                return false;
            } else {
                AuthenticatorActivity.this.isConnected = true;
                setInternetStatus(true);
                return true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "[onBackPressed]");
        // During a login a back press cancels instead of leaving. toggleGUIElementsState(true)
        // clears isLogging so that pending results are ignored, the endpoint is reset and the
        // resolver is stopped.
        if (isLogging) {
            clearUserData();
            toggleGUIElementsState(true);
            host = null;
            port = PORT_INVALID;
            protocol = null;
            DomainResolver.getInstance(AuthenticatorActivity.this).stop();
        } else {
            // Leaving needs two presses within 2000 ms, and the delayed post clears the flag
            // again. A null authenticator result before finish() reports that no account was
            // produced.
            if (backPressedOnceToExit) {
                super.onBackPressed();
                Log.d(TAG, "[sendAccountAsResult] finish()");
                setAccountAuthenticatorResult(null);
                finish();
                return;
            }
            backPressedOnceToExit = true;
            Toast.makeText(this, R.string.label_activity_back_pressed, android.widget.Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> backPressedOnceToExit = false, 2000);
        }
    }

    //This function is called when the loginButton is pressed
    @OnClick(R.id.buttonLogin)
    protected void loginButtonOnClick(View view) {
        // isConnected is kept up to date by NetworkChangeReceiver; with no active network nothing
        // is started.
        if (!isConnected) {
            String message = getString(R.string.warning_no_internet_connection);
            Log.w(TAG, "[loginButton onClick] " + message);
            Toast.makeText(AuthenticatorActivity.this, R.string.warning_no_internet_connection, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (isLoginValid()) {
            // Disabling the form comes first because it sets isLogging, and authenticateREST
            // returns at once without it.
            toggleGUIElementsState(false);
            logIn();
        } else {
            Log.w(TAG, "[loginButton onClick] " + getString(R.string.label_invalid_user_data));
            alertWithoutFeedback(getString(R.string.label_invalid_user_data),
                    getString(R.string.label_username_password_recommendation));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Writing the log to a file follows the current storage permission, which is checked again
        // on every returned result.
        Log.setLogToFile(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case REQUEST_CODE_ACCOUNT_MANAGER_ACTIVITY:
                if (data == null) {
                    break;
                }
                try {
                    // Setting the username fires its TextWatcher, which clears the password and
                    // the endpoint fields, so the stored values have to be applied after it.
                    final String username = data.getStringExtra(KEY_USERNAME);
                    if (!TextUtils.isEmpty(username)) {
                        usernameEditText.setText(username);
                    }
                    Account account = accountChooser.getExistingAccount(this, username);
                    String password = am.getPassword(account);
                    if (password != null) {
                        passwordEditText.setText(password);
                        passwordTextInputLayout.setPasswordVisibilityToggleEnabled(false);
                        savePassword.setChecked(true);
                    }
                    host = am.getUserData(account, "key_host");
                    // The stored port is text. If it is missing, parseInt throws, so protocol,
                    // resolve type and fromAccount keep their old values while host has already
                    // been replaced.
                    port = Integer.parseInt(am.getUserData(account, "key_port"));
                    protocol = Protocol.getProtocol(am.getUserData(account, "key_protocol"));
                    resolveType = ResolveType.valueOf(am.getUserData(account, "key_resolve_type"));
                    // Marks the endpoint as stored, which changes how authenticateREST and
                    // re-resolution treat it.
                    fromAccount = true;
                } catch (Exception e) {
                    Log.e(TAG, "[onActivityResult] Account Manager activity: " + e);
                }
                break;
            case REQUEST_CODE_ADVANCED_DIALOG:
                switch (resultCode) {
                    // Manual endpoint. While useAdvancedOptions is set, isLoginValid requires a
                    // port other than -1 and a protocol.
                    case Activity.RESULT_OK:
                        useAdvancedOptions = true;
                        host = data.getStringExtra("key_host");
                        port = data.getIntExtra("key_port", -1);
                        protocol = Protocol.getProtocol(data.getStringExtra("key_protocol"));
                        break;
                    // Cancel only turns the advanced check off; host, port and protocol keep their
                    // values.
                    case Activity.RESULT_CANCELED:
                        useAdvancedOptions = false;
                        break;
                    // Erases the saved endpoint of the account that matches the typed username and
                    // resets the in-memory fields.
                    case RESULT_CLEAR_DATA:
                        clearUserData(usernameEditText.getText().toString());
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_authenticator);
        ButterKnife.bind(this);

        // The receiver is registered here and unregistered in onDestroy. The direct check sets
        // isConnected before any broadcast arrives.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, intentFilter);
        receiver.isNetworkAvailable(this);

        XMPPServiceManager = new ServiceManager(getApplicationContext(), XMPPService.class);
        // Pending REST calls are cleared and the XMPP service is asked to log out; the outcome is
        // only logged.
        RESTClient.getInstance().clearCalls();
        XMPPServiceManager.logout(this,
                new ServiceManager.OperationResult() {
                    @Override
                    public void onError(Exception e, StatusCodes code) {
                        Log.d(TAG, String.format(Locale.getDefault(), "[logout - onError] %s, code: %s", e.getMessage(), code));
                    }

                    @Override
                    public void onResult() {
                        Log.w(TAG, "[logout- onResult]");
                    }
                }
        );

        host = null;
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                passwordEditText.setText("");
                passwordTextInputLayout.setPasswordVisibilityToggleEnabled(true);
                clearUserData();
            }
        });

        // Username editText drawable listener: opens the stored accounts
        final AuthenticatorActivity activity = this;
        usernameEditText.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. A release within
                // that drawable's width from the right edge counts as a tap on it and is consumed.
                if (event.getX() >= (usernameEditText.getRight() - usernameEditText.getCompoundDrawables()[2].getBounds().width())) {
                    Account[] accountList = accountChooser.getAccountsByType(activity, "com.pelvalin.integratech");
                    if (accountList.length > 0) {
                        // The account list opens only when at least one account of this type
                        // exists; its result returns with REQUEST_CODE_ACCOUNT_MANAGER_ACTIVITY.
                        startActivityForResult(new Intent(activity, AccountManagerActivity.class), REQUEST_CODE_ACCOUNT_MANAGER_ACTIVITY);
                    } else {
                        // The builder is created on the first tap and reused for later ones.
                        if (noAccountFoundDialogBuilder == null) {
                            noAccountFoundDialogBuilder = new AlertDialog.Builder(activity, R.style.main_alert_dialog);
                            noAccountFoundDialogBuilder.setMessage(R.string.label_not_found_account);
                            noAccountFoundDialogBuilder.setPositiveButton(android.R.string.ok, null);
                        }
                        noAccountFoundDialogBuilder.show();
                    }
                    return true;
                }
            }
            return false;
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filling in a stored password turns the visibility toggle off; emptying the field
                // turns it back on.
                if (passwordEditText.getText().toString().equals("")) {
                    passwordTextInputLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });

        accountChooser = new AccountChooser();
        toggleGUIElementsState(true);
        // Must run before the logged-in account check below, because it is what sets
        // isAddingAccount.
        showLogoutCauseOnTheGUI(getIntent().getExtras());
        am = AccountManager.get(this);
        Account loggedInAccount = accountChooser.getLoggedInAccount(this);
        // Outside add-account mode, the name and stored password of the logged-in account are
        // filled in.
        if (loggedInAccount != null && !isAddingAccount) {
            useExistingAccount(loggedInAccount.name, am.getPassword(loggedInAccount));
        }

        authenticationResultReceiver = new AuthenticationResultReceiver() {
            @Override
            public void onError(final int errorCode, final String resolveTypeName) {
                Log.e(TAG, "[authenticationResultReceiver - onFailure] error code: " + errorCode + ", resolve type: "
                        + resolveTypeName + ", secondTime: " + secondTime + ", isLogging: " + isLogging + ", isCached: " + isCached);
                // Every failure is reported to the resolver before the handling for each type.
                DomainResolver.getInstance(AuthenticatorActivity.this).setResolveResult(false);
                final ResolveType type = ResolveType.valueOf(resolveTypeName);
                switch (type) {
                    case MDNS:
                        switch (errorCode) {
                            // Codes -105 and 0 from mDNS are treated as a stale entry. The cache
                            // for the domain is invalidated and the domain resolved again, using
                            // the cache only when the endpoint did not come from a stored account.
                            case -105:
                            case 0:
                                DomainResolver.getInstance(AuthenticatorActivity.this).invalidateCache(domain);
                                secondTime = false;
                                resolveDomain(!fromAccount);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ARECORD:
                        // The direct attempt is over. For -105 and 0 nothing is shown, and
                        // discovery is left to deliver a result or its own failure.
                        aRecordWorking = false;
                        switch (errorCode) {
                            case -105:
                            case 0:
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (isLogging) {
                    // A-record failures, and codes that shouldStop does not list, show an error
                    // only when the resolver is idle or no A-record attempt is pending. An
                    // A-record failure that reaches this point has just cleared aRecordWorking, so
                    // its error is always shown.
                    if (type == ResolveType.ARECORD || !shouldStop(errorCode)) {
                        if (!DomainResolver.getInstance(AuthenticatorActivity.this).isWorking() || !aRecordWorking) {
                            handleFailedLogIn(errorCode, discoveryErrors.toString());
                        }
                    } else {
                        // A code listed by shouldStop from a discovered endpoint ends the whole
                        // login at once.
                        Log.d(TAG, "[authenticationResultReceiver - onFailure] Authenticating process should be stopped.");
                        DomainResolver.getInstance(AuthenticatorActivity.this).stop();
                        handleFailedLogIn(errorCode, null);
                    }
                } else {
                    Log.w(TAG, "[authenticationResultReceiver - onFailure] Avoid the onFailure process. Interrupted by the user.");
                }
            }

            @Override
            public void onSuccess(final int statusCode, final String host, final Integer port, final Protocol protocol,
                                  final String authToken, final long expiry, final ResolveType resolveType) {
                Log.i(TAG, "[authenticationResultReceiver - onSuccess] statusCode: " + statusCode
                        + ", host: " + host + ", port: " + port + " resolve type: " + resolveType);
                // A success that arrives after the user cancelled is dropped.
                if (!isLogging) {
                    Log.w(TAG, "[authenticationResultReceiver - onSuccess] Avoid the login process. Interrupted by the user.");
                    return;
                }
                if (resolveType == ResolveType.ARECORD) {
                    aRecordWorking = false;
                }
                Log.i(TAG, "[authenticationResultReceiver - onSuccess] received REST confirmation, username: "
                        + usernameEditText.getText() + ", result code: " + statusCode + ", resolveType: " + resolveType);
                DomainResolver.getInstance(AuthenticatorActivity.this).setResolveResult(true);
                // Only 200 counts as success. The endpoint that answered is kept so that
                // sendAccountAsResult can put it into the result.
                if (statusCode == 200) {
                    runOnUiThread(() -> AuthenticatorActivity.this.findViewById(R.id.authenticator_activity_error_message).setVisibility(View.GONE));
                    AuthenticatorActivity.this.port = port;
                    AuthenticatorActivity.this.protocol = protocol;
                    AuthenticatorActivity.this.host = host;
                    AuthenticatorActivity.this.resolveType = resolveType;
                    Log.d(TAG, "sendAccountAsResult");
                    sendAccountAsResult(usernameEditText.getText().toString().trim(),
                            passwordEditText.getText().toString().trim(), authToken, expiry);
                } else {
                    handleFailedLogIn(statusCode, null);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        super.onDestroy();
        // Releases the connectivity receiver registered in onCreate.
        unregisterReceiver(receiver);
        domainResolverResponse = null;
        authenticationResultReceiver = null;
    }

    @OnClick(R.id.activity_authenticator_image_advanced_dialog)
    protected void showAdvancedLoginDialog() {
        Intent intent = new Intent(this, AccountAdvancedActivity.class);
        // Only settings that are already known are passed; a null port or PORT_INVALID is left
        // out.
        if (protocol != null) {
            intent.putExtra("key_protocol", protocol.name());
        }
        if (!TextUtils.isEmpty(host)) {
            intent.putExtra("key_host", host);
        }
        if (port != null && port != PORT_INVALID) {
            intent.putExtra("key_port", port);
        }
        startActivityForResult(intent, REQUEST_CODE_ADVANCED_DIALOG);
    }

    @SuppressWarnings("SameReturnValue") // Supposed to return a boolean.
    @OnLongClick(R.id.activity_authenticator_image_advanced_dialog)
    protected boolean showDeveloperOptionsDialog() {
        // Returning true consumes the long press, so the click handler on the same image does not
        // run as well.
        startActivity(new Intent(this, DeveloperOptionsDialog.class));
        return true;
    }

    private void alertWithoutFeedback(String content) {
        alertWithoutFeedback(null, content);
    }

    /**
     * Shows at most one error dialog, and calls made while one is showing are ignored. Dismissing
     * it re-enables the form through toggleGUIElementsState(true).
     */
    private void alertWithoutFeedback(@Nullable final String title, @NonNull final String content) {
        if (isFinishing()) {
            return;
        }
        if (alertDialogBuilder == null) {
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.main_alert_dialog);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        final AuthenticatorActivity activity = this;
        runOnUiThread(() -> {
            // A new dialog is created from the shared builder on each call, which is why title,
            // message and button are set on the dialog rather than the builder.
            activity.alertDialog = activity.alertDialogBuilder.create();
            if (activity.alertDialog == null || activity.alertDialog.isShowing()) {
                Log.w(TAG, "[alertWithoutFeedback] The alert dialog is already shown.");
                return;
            }
            Log.d(TAG, "[alertWithoutFeedback] title: " + title + ", content: " + content);
            activity.alertDialog.setTitle(title);
            activity.alertDialog.setMessage(content);
            activity.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            activity.alertDialog.setIcon(R.drawable.ic_error_red);
            activity.alertDialog.setOnDismissListener(dialog -> activity.toggleGUIElementsState(true));
            activity.alertDialog.show();
        });
    }

    /**
     * Sends one REST authentication to the endpoint in info. With isRetry true (a new login) it
     * also starts discovery; with false (an endpoint from the resolver) it empties the collected
     * discovery errors.
     */
    final void authenticateREST(@NonNull final ServiceInfo info, final boolean isRetry, @NonNull final ResolveType resolveType) {
        if (!isLogging) {
            Log.w(TAG, "[authenticateREST] Avoid the authentication. Interrupted by the user!");
            return;
        }
        Log.d(TAG, "[authenticateREST] service info: " + info + ", retry: " + isRetry + ", resolveType: " + resolveType);
        final String username = usernameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        final String cutUserName = username.split("@")[0];
        final String domain = username.split("@")[1];
        RESTClient restClient;
        // In add-account mode a new client instance gets the custom SSL setup; otherwise the
        // shared instance is used.
        if (isAddingAccount) {
            restClient = RESTClient.getNewInstance();
            initializeUnknownCertificate(restClient);
        } else {
            restClient = RESTClient.getInstance();
        }
        // Cleared first and set again below only when this call makes an A-record attempt.
        aRecordWorking = false;
        if (isRetry) {
            resolveDomain(!fromAccount);
        } else {
            resetData();
        }
        // A stored mDNS endpoint is skipped here and left to discovery; every other case is tried
        // at once, with HTTPS when no protocol is known.
        if (resolveType != ResolveType.MDNS || !fromAccount) {
            aRecordWorking = resolveType == ResolveType.ARECORD;
            restClient.authenticate(info.getProtocol() != null ? info.getProtocol() : Protocol.HTTPS, domain,
                    info.getPort(), info.getHost(), cutUserName, password, authenticationResultReceiver,
                    resolveType);
        }
    }

    private void clearUserData() {
        clearUserData(null);
    }
    
    /**
     * With a username, the saved endpoint of that account is erased in AccountManager. In every
     * case the in-memory endpoint and the advanced flag are reset.
     */
    private void clearUserData(@Nullable String userName) {
        if (userName != null) {
            Account account = accountChooser.getExistingAccount(AuthenticatorActivity.this, userName);
            if (account != null) {
                Log.d(TAG, "[clearUserData] username: " + userName);
                am.setUserData(account, "key_host", null);
                am.setUserData(account, "key_protocol", null);
                am.setUserData(account, "key_port", null);
                am.setUserData(account, "key_resolve_type", null);
            }
        }
        useAdvancedOptions = false;
        host = null;
        port = PORT_INVALID;
        protocol = null;
        resolveType = null;
    }

    /**
     * Maps a result code to a failure dialog; UIHint is only logged. HTTP codes and local negative
     * codes both arrive here. For example, 0 gives the timeout message, and -105 or 502 give the
     * unable-to-reach-host message.
     */
    final void handleFailedLogIn(final int result, @Nullable final String UIHint) {
        Log.w(TAG, "[handleFailedLogIn] code: " + result + ", message: " + UIHint);
        switch (result) {
            case 401:
                alertWithoutFeedback(getString(R.string.label_login_failed));
                break;
            case KEY_FAILED_TO_SAVE_ACCOUNT:
                final String description1 = getString(R.string.error_failed_save_rest_account);
                alertWithoutFeedback(getString(R.string.label_login_failed), description1);
                break;
            case KEY_INVALID_USER_NAME:
                final String description2 = getString(R.string.error_invalid_user_name);
                alertWithoutFeedback(getString(R.string.label_login_failed), description2);
                break;
            case 0:
                final String description3 = getString(R.string.error_timeout_exception);
                alertWithoutFeedback(getString(R.string.label_login_failed), description3);
                break;
            case 400:
                final String description4 = getString(R.string.error_http_bad_request_verbose);
                alertWithoutFeedback(getString(R.string.label_login_failed), description4);
                break;
            case -105:
            case 502:
                final String description5 = getString(R.string.error_unable_to_reach_host);
                alertWithoutFeedback(getString(R.string.label_login_failed), description5);
                break;
            case 405:
                final String details3 = getString(R.string.error_method_not_allowed);
                alertWithoutFeedback(getString(R.string.label_login_failed), details3);
                break;
            case -106:
                final String description6 = getString(R.string.error_ssl_handshake_exception);
                alertWithoutFeedback(getString(R.string.label_login_failed), description6);
                break;
            case -107:
                final String details7 = getString(R.string.error_certificates_did_not_match);
                alertWithoutFeedback(getString(R.string.label_login_failed), details7);
                break;
            default:
                alertWithoutFeedback(getString(R.string.label_login_failed));
        }
        // The form is re-enabled even when no dialog appeared because another one was already
        // open.
        toggleGUIElementsState(true);
    }


    /**
     * Gives the client the socket factory, trust manager and hostname verifier from
     * SSLContextManager for the current domain. A result code from the Play services check opens
     * GoogleApiAvailability's error dialog with request code 1000. Any exception is only logged,
     * and authentication goes on.
     */
    private void initializeUnknownCertificate(RESTClient restClient) {
        Log.d(TAG, "[initializeUnknownCertificate]");
        try {
            final SSLContextManager sslContextManager;
            sslContextManager = SSLContextManager.getInstance(getApplicationContext());
            // domain was set by logIn before authenticateREST ran, so it is the domain of the
            // typed address.
            sslContextManager.setDomain(domain);
            final AuthenticatorActivity activity = this;
            SSLContextManager.verifyGooglePlayServicesAvailability(getApplicationContext(), resultCode -> {
                Log.e(TAG, "[onGetErrorDialog] result code: " + resultCode);
                GoogleApiAvailability.getInstance().getErrorDialog(
                        activity, resultCode, 1000).show();
            });
            restClient.setCustomSocketFactory(sslContextManager.getSSLContext().getSocketFactory(),
                    sslContextManager.getTrustManager(),
                    sslContextManager.getHostnameVerifier());
        } catch (Exception e) {
            Log.e(TAG, "[initializeUnknownCertificate] Failed to set up: " + e);
        }
    }

    private boolean isLoginValid() {
        final String username = usernameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            return false;
        }
        if (useAdvancedOptions) {
            // With a manual endpoint, both a usable port and a protocol are required; host may
            // stay empty.
            return port != -1 && protocol != null;
        }
        return true;
    }

    private void logIn() {
        Log.i(TAG, "[logIn] Authenticating");
        // Empties the discovery errors left from an earlier attempt.
        resetData();
        domain = usernameEditText.getText().toString().trim().split("@")[1];
        final ServiceInfo serviceInfo = new ServiceInfo(
                protocol,
                domain,
                port,
                host,
                resolveType == null ? ResolveType.ARECORD : resolveType);
        secondTime = false;
        // isRetry true makes this first call start discovery through resolveDomain as well.
        authenticateREST(serviceInfo, true, serviceInfo.getType());
    }

    private void resetData() {
        discoveryErrors = new ArraySet<>();
    }

    /**
     * Restarts DomainResolver and asks it for the REST SRV record and, only with a connected Wi-Fi
     * network, an mDNS lookup; both answer through domainResolverResponse. useCache is passed to
     * both lookups.
     */
    final void resolveDomain(boolean useCache) {
        Log.d(TAG, "[resolveDomain]");
        final DomainResolver domainResolver = DomainResolver.getInstance(this);
        domainResolver.resetAll();
        domainResolver.start();
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            domainResolver.resolveRESTSRV(domain, domainResolverResponse, useCache);
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                // The resolver is given the WifiManager before the mDNS lookup is started.
                domainResolver.setWifiManager((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                domainResolver.resolveRESTMDNS(domain, domainResolverResponse, useCache);
            } else {
                Log.w(TAG, "[resolveDomain] There is no Wifi connection");
            }
        } else {
            Log.w(TAG, "[resolveDomain] There is no ConnectivityManager");
        }
    }

    /**
     * Packs the account, token and endpoint into the authenticator result and finishes the screen.
     * An empty token or a negative expiry throws IllegalArgumentException.
     */
    final void sendAccountAsResult(final String name, final String password,
                                   final String authToken, final long expiry) {
        Log.i(TAG, "[sendAccountAsResult] userAddress " + name);
        if (TextUtils.isEmpty(authToken) || expiry < 0) {
            Log.e(TAG, "[sendAccountAsResult]: auth token empty. Expiry: " + expiry);
            throw new IllegalArgumentException();
        }
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        intent.putExtra("auth_token", authToken);
        intent.putExtra(AccountManager.KEY_PASSWORD,
                savePassword.isChecked() ? password : null);
        intent.putExtra("expires_in", expiry);
        intent.putExtra("key_host", host);
        intent.putExtra("key_port", port);
        intent.putExtra("key_protocol", protocol != null ? protocol.toString() : null);
        intent.putExtra("key_resolve_type", resolveType.name());
        intent.putExtra("domain", (name != null ? name.split("@") : new String[1])[1]);
        // Checked after the extras are built: a cancel during the REST call leaves the screen open
        // and saves nothing.
        if (!isLogging) {
            Log.e(TAG, "[sendAccountAsResult] Interrupted by the user");
            return;
        }
        if (isAddingAccount) {
            // Only in add-account mode is the account saved here. Otherwise the extras go back
            // through the authenticator result alone. The system keeps user data as text only.
            intent.putExtra("key_port", String.valueOf(port));
            accountChooser.createAndSaveNewAccount(this, name, password, authToken, intent.getExtras(), true);
            final AuthenticatorActivity activity = this;
            runOnUiThread(() -> Toast.makeText(activity, "Account was added", android.widget.Toast.LENGTH_SHORT).show());
        }
        // In both modes the extras become the authenticator result before the screen closes.
        setAccountAuthenticatorResult(intent.getExtras());
        Log.d(TAG, "[sendAccountAsResult] finish()");
        finish();
    }

    /**
     * Also sets isConnected, which loginButtonOnClick checks; the button background only shows the
     * state.
     */
    private void setInternetStatus(boolean isConnected) {
        this.isConnected = isConnected;
        if (isConnected) {
            loginButton.setBackgroundResource(R.drawable.button_background_active);
        } else {
            loginButton.setBackgroundResource(R.drawable.button_background_inactive);
        }
    }

    /**
     * Reads the options bundle from the launching intent. With no bundle or no options, nothing
     * changes.
     */
    private void showLogoutCauseOnTheGUI(@Nullable final Bundle bundle) {
        if (bundle == null) {
            Log.w(TAG, "[showLogoutCauseOnTheGUI] The given bundle is null. No data for the GUI.");
            return;
        }
        final Bundle options = bundle.getBundle("com.pelvalin.account.options");
        if (options == null) {
            return;
        }
        final String text = options.getString("error_message");
        // No calling package, or the system settings app as caller, switches to add-account mode.
        // Otherwise any error_message in the options is shown above the form.
        if (options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME) == null
                || PACKAGE_SETTINGS.equals(options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME))) {
            isAddingAccount = true;
            loginButton.setText(R.string.label_login_button_save_account);
        } else {
            if (TextUtils.isEmpty(text)) {
                errorMessageTextView.setVisibility(View.GONE);
            } else {
                errorMessageTextView.setText(text);
                errorMessageTextView.setVisibility(View.VISIBLE);
                Log.d(TAG, "[showLogoutCauseOnTheGUI] Error text view updated: " + text);
            }
        }
    }

    /**
     * isLogging changes at once on the calling thread, while the view updates are posted to the UI
     * thread, so callbacks that test isLogging see the new state before the screen changes. Any
     * visible error text is hidden in both directions.
     */
    private void toggleGUIElementsState(final boolean isEnabled) {
        isLogging = !isEnabled;
        Log.d(TAG, "[toggleGUIElementsState] isLogging: " + isLogging);
        final AuthenticatorActivity activity = this;
        runOnUiThread(() -> {
            activity.loginButton.setClickable(isEnabled);
            if (isAddingAccount) {
                final String string = isEnabled ?
                        getString(R.string.label_login_button_save_account) :
                        getString(R.string.label_login_button_checking_account);
                activity.loginButton.setText(string.toUpperCase(Locale.getDefault()));
            } else {
                final String string = isEnabled ?
                        getString(R.string.label_log_in) :
                        getString(R.string.label_logging);
                activity.loginButton.setText(string.toUpperCase(Locale.getDefault()));
            }
            activity.usernameEditText.setEnabled(isEnabled);
            activity.savePassword.setEnabled(isEnabled);
            activity.passwordEditText.setEnabled(isEnabled);
            activity.authenticatorPanel.setAlpha(isEnabled ? 1f : 0.5f);
            if (activity.errorMessageTextView.getVisibility() != View.GONE) {
                activity.errorMessageTextView.setVisibility(View.GONE);
            }
            activity.findViewById(R.id.activity_authenticator_image_advanced_dialog)
                    .setEnabled(isEnabled);
        });
    }

    /**
     * The username is set first because its TextWatcher clears the password field; the password
     * has to be set after it.
     */
    private void useExistingAccount(@NonNull String username, @Nullable String password) {
        usernameEditText.setText(username);
        if (!TextUtils.isEmpty(password)) {
            passwordEditText.setText(password);
            passwordTextInputLayout.setPasswordVisibilityToggleEnabled(false);
        }
    }

    /**
     * Lists the codes that end the whole login when a non-A-record attempt returns them: -106,
     * which handleFailedLogIn shows as an SSL handshake failure, and HTTP 400, 401, 405 and 502.
     */
    static boolean shouldStop(final int statusCode) {
        boolean stop;
        switch (statusCode) {
            case -106:
            case 400:
            case 401:
            case 405:
            case 502:
                stop = true;
                break;
            default:
                stop = false;
        }
        return stop;
    }
}
