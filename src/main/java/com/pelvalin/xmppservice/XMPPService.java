package com.pelvalin.xmppservice;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvalin.device.Device;
import com.pelvalin.device.DeviceInfoListener;
import com.pelvalin.device.DeviceListener;
import com.pelvalin.device.DeviceSetResult;
import com.pelvalin.device.DeviceStateListener;
import com.pelvalin.device.ExceptionMessages;
import com.pelvalin.logger.Log;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.device.DeviceExtensionProvider;
import com.pelvalin.protocol.device.DeviceIQProvider;
import com.pelvalin.protocol.doorphone.DoorphoneIQ;
import com.pelvalin.protocol.doorphone.DoorphoneIQProvider;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.protocol.notification.NotificationIQ;
import com.pelvalin.protocol.notification.NotificationIQProvider;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.time.Time;
import com.pelvalin.widget.ActionType;
import com.pelvalin.widget.CardWidgetProvider;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.manager.UpdateManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.xmpp.smack.SmackService;
import com.pelvalin.xmppservice.eventbus.event.Delegation;
import com.pelvalin.xmppservice.eventbus.event.History;
import com.pelvalin.xmppservice.eventbus.event.Subscribe;
import com.pelvalin.xmppservice.eventbus.event.Unsubscribe;
import com.pelvalin.xmppservice.eventbus.state.Subscription;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.pubsub.provider.SubscriptionProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class represents a service that handles the communication with an XMPP server.
 */
public class XMPPService extends SmackService {

    /**
     * Static, set true in onCreate and false in onDestroy.
     */
    public static boolean serviceRunning = false;

    /**
     * The action of the broadcast when the service stops
     */
    public static final String ACTION_SERVICE_STOP = "com.pelvalin.xmppservice.ACTION_SERVICE_STOP";

    /**
     * The key of the bosh url in the server configuration
     */
    private static final String KEY_BOSH = "bosh";

    /**
     * The key of the domain in the server configuration
     */
    public static final String KEY_DOMAIN = "domain";

    /**
     * The key of the expire time in the server configuration
     */
    public static final String KEY_EXPIRE = "expire";

    /**
     * The key of the host in the server configuration
     */
    public static final String KEY_HOST = "host";

    /**
     * The key of the port in the server configuration
     */
    public static final String KEY_PORT = "port";

    /**
     * The key of the result receiver in the command intent
     */
    public static final String KEY_RECEIVER = "receiver";

    /**
     * The key of the server
     */
    private static final String KEY_SERVER = "server";

    /**
     * The key of the username in the server configuration
     */
    public static final String KEY_USERNAME = "username";

    /**
     * The namespace of the subscription event
     */
    private static final String NAMESPACE_SUBSCRIPTION = "http://jabber.org/protocol/pubsub#event";

    /**
     * The event of the subscription event
     */
    private static final String EVENT_SUBSCRIPTION = "subscription";

    /**
     * The indicator of the broadcast when the service starts
     */
    public static final String ACTION_SERVICE_START = "com.pelvalin.xmppservice.ACTION_SERVICE_START";

    public static final String ACTION_SERVICE_SESSION_EXPIRED = "com.pelvalin.xmppservice.ACTION_SERVICE_SESSION_EXPIRED";

    /**
     * The indicator of the login timeout intent
     */
    private static final String ACTION_LOGIN_TIMEOUT = "com.pelvalin.xmppservice.LOGIN_TIMEOUT";

    /**
     * The action intent to start the application
     */
    private static final String ACTION_SERVICE_APPLICATION_START = "com.pelvalin.xmppservice.START_APPLICATION";

    /**
     * The id of the foreground notification
     */
    private static final int FOREGROUND_ID = 159;

    /**
     * The id of the status notification
     */
    private static final int STATUS_NOTIFICATION_ID = 9;

    private final IBinder binder = new XMPPService.XMPPServiceInterface();
    /**
     * Device objects cached per jid and created on first request. The delegation and subscription
     * handlers lock on this map.
     */
    private final Map<String, Device> deviceListeners = new ConcurrentHashMap<>();
    /**
     * Subscriber tags per device jid. A feature listener is removed only when its jid's set
     * becomes empty.
     */
    private Map<String, TreeSet<String>> subscriptionDeviceListeners = new HashMap<>();
    private Time time;
    private boolean sessionExpired;
    private SmackService.ErrorCode errorCode;
    private NotificationManager notificationManager;
    @Nullable
    private ResultReceiver resultReceiver;
    private String bosh;
    /**
     * -1 means no expiry.
     */
    private long expire = -1L;
    private static boolean serviceRestart = false;
    private static final String TAG = XMPPService.class.getName();
    private static final int SERVICE_START_TIMEOUT_MS = 2000;
    private static final int RESTART_OFFSET_MS = 60000;
    private final Handler handler = new Handler();
    private static final Map<Integer, Integer> errorToStatus = new TreeMap<>();
    /**
     * Stops the service when the account expiry alarm fires. onLogin also calls it directly, with
     * a null intent, when the expiry has already passed.
     */
    private final BroadcastReceiver loginTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Login timeout");
            onLoginTimedOut();
            stopSelf();
        }
    };
    /**
     * Runs only if onStartCommand does not cancel it within SERVICE_START_TIMEOUT_MS.
     */
    private final Runnable timeoutTask = () -> {
        Log.i(TAG, "Service starting timed out! Scheduling to restart the service after " + RESTART_OFFSET_MS + " milliseconds...");
        restartSelf();
        stopSelf();
    };

    /**
     * Forwards device states and errors both to EventBus and to the home-screen widgets.
     */
    private DeviceStateListener deviceStateListenerEventBus = new DeviceStateListener() {
        @Override
        public void onDeviceError(String jid, String namespace, String
                feature, List<Error> errors, Date timestamp) {

            com.pelvalin.xmppservice.eventbus.state.Device.DeviceError deviceError = new com.pelvalin.xmppservice.eventbus.state.Device.DeviceError(jid, namespace, feature, timestamp, errors);
            EventBus.getDefault().post(deviceError);
            updateWidget(jid, feature, errors, timestamp);
        }

        @Override
        public void onDeviceState(String jid, String namespace, String
                feature, DeviceData deviceData, Date timestamp) {

            com.pelvalin.xmppservice.eventbus.state.Device.DeviceSuccess deviceSuccess = new com.pelvalin.xmppservice.eventbus.state.Device.DeviceSuccess(jid, namespace, feature, timestamp, deviceData.getValue(), deviceData.getAttributes(), deviceData.getPasscode());
            EventBus.getDefault().post(deviceSuccess);
            updateWidget(jid, feature, deviceData, timestamp);
        }
    };

    /**
     * It and widgetSubscribed, which run on different threads, take turns: each loads, changes, saves and draws the
     * stored cards, so the drawn rows are the saved ones.
     */
    private synchronized void updateWidget(String jid, String feature, Object objState, Date timestamp) {
        List<WidgetDescription> widgetDescriptions = WidgetPersistency.loadWidgetDescriptions(getBareJID());
        if (widgetDescriptions == null || widgetDescriptions.isEmpty())
            return;
        for (WidgetDescription widgetDescription : widgetDescriptions) {
            for (WidgetFeature widgetFeature : widgetDescription.getFeatures()) {
                // Widgets match on jid and feature only; the namespace is not compared here.
                if (!jid.equals(widgetFeature.getJid()) || !feature.equals(widgetFeature.getFeature()))
                    continue;
                boolean needToUpdateSelf = false;
                // DeviceData comes from onDeviceState, and a list of errors from onDeviceError.
                // Any other type leaves needToUpdateSelf false and changes nothing.
                if (objState instanceof DeviceData) {
                    DeviceData deviceData = (DeviceData) objState;
                    needToUpdateSelf = updateFeature(widgetFeature, deviceData);
                } else if (objState instanceof List<?>) {
                    needToUpdateSelf = updateFeature(widgetFeature, (List<Error>) objState, timestamp);
                }
                if (needToUpdateSelf) {
                    // The "event" and "access" features still redraw the widget, but their new
                    // value is not written to the database.
                    if (needToSaveFeatureValue(widgetFeature.getFeature())) {
                        widgetDescription.getFeatures().applyChangesToDb();
                        WidgetPersistency.saveFeatureDescription(widgetFeature);
                    }
                    UpdateManager.getInstance().updateWidgetsFeatureState(this, widgetDescription.getWidgetIds(), widgetFeature, getBareJID());
                }
            }
        }
    }

    private synchronized void widgetSubscribed(String jid, String feature) {
        List<WidgetDescription> widgetDescriptions = WidgetPersistency.loadWidgetDescriptions(getBareJID());
        if (widgetDescriptions == null || widgetDescriptions.isEmpty())
            return;
        for (WidgetDescription widgetDescription : widgetDescriptions) {
            for (WidgetFeature widgetFeature : widgetDescription.getFeatures()) {
                if (!jid.equals(widgetFeature.getJid()) || !feature.equals(widgetFeature.getFeature()))
                    continue;
                // Gettable features keep their last value. Other features are reset to an empty
                // state, so the widget shows no stale value after subscribing.
                if (CardWidgetProvider.isGettableFeature(widgetFeature.getFeature()))
                    continue;
                widgetFeature.setFailed(false);
                widgetFeature.setState("");
                widgetFeature.setUpdateTime("");
                widgetFeature.setAlertShowing(false);
                widgetDescription.getFeatures().applyChangesToDb();
                WidgetPersistency.saveFeatureDescription(widgetFeature);
                UpdateManager.getInstance().updateWidgetsFeatureState(this, widgetDescription.getWidgetIds(), widgetFeature, getBareJID());
            }
        }
    }

    private boolean needToSaveFeatureValue(String feature) {
        switch (feature) {
            case "event":
            case "access":
                return false;
        }
        return true;
    }

    private boolean updateFeature(WidgetFeature feature, List<Error> errors, Date timestamp) {
        boolean needToUpdate = false;
        // The given feature is marked, as updateWidget, which loaded it, saves and draws it. True is
        // returned only when the failed flag or the alert text actually changes, so repeated
        // identical errors do not redraw the widget.
        if (!feature.getIsFailed()) {
            feature.setFailed(true);
            needToUpdate = true;
        }
        String alertMessage = getAlertMessage(errors);
        if (!alertMessage.equals(feature.getAlertMessage())) {
            feature.setAlertMessage(alertMessage);
            needToUpdate = true;
        }
        feature.setUpdateTime(UpdateManager.timeToLabel(timestamp));
        return needToUpdate;
    }

    @NonNull
    private String getAlertMessage(List<Error> errors) {
        // A null or empty list gives an empty message. Example: two errors whose stanza errors are
        // A and B give "A\nB".
        if (errors == null || errors.isEmpty()) {
            return "";
        }
        StringBuilder alert = new StringBuilder(errors.get(0).getStanzaError());
        for (int i = 1; i < errors.size(); i++) {
            alert.append("\n").append(errors.get(i).getStanzaError());
        }
        return alert.toString();
    }

    private boolean updateFeature(WidgetFeature feature, DeviceData deviceData) {
        boolean needToUpdate = false;
        String feature_name = deviceData.getFeature();
        String state = deviceData.getValue();
        String label = UpdateManager.formatFeatureValue(this, feature_name, state);

        // Each compare-and-set below reports a change only when the stored value differs, so a
        // repeated identical state returns false.
        if (!label.equals(feature.getState())) {
            feature.setState(label);
            needToUpdate = true;
        }
        // The temporary value is kept in step with the raw state, but this alone does not trigger
        // a redraw.
        if (state == null || !state.equals(feature.getTemporaryValue())) {
            feature.setTemporaryValue(state);
        }
        if (feature.getAlertShowing()) {
            feature.setAlertShowing(false);
            needToUpdate = true;
        }
        String timestamp = UpdateManager.timeToLabel(deviceData.getTimestamp());
        if (!timestamp.equals(feature.getLastUpdateTime())) {
            feature.setUpdateTime(timestamp);
            needToUpdate = true;
        }
        if (feature.getIsFailed()) {
            feature.setFailed(false);
            needToUpdate = true;
        }
        if (!feature.getAttributes().equals(deviceData.getAttributes())) {
            feature.setAttributes(deviceData.getAttributes());
            needToUpdate = true;
        }
        return needToUpdate;
    }

    /**
     * Maps the connection error codes to the status codes sent to the result receiver.
     */
    static {
        // Keys and values are integer codes, not the enums. A connection failure is reported to
        // the receiver as a login failure, and TLS errors as unexpected. Codes missing here map to
        // ERROR_UNEXPECTED in onLoginError.
        errorToStatus.put(SmackService.ErrorCode.ERROR_CONNECTION_FAILED.getCode(), StatusCodes.ERROR_LOG_IN_FAILED.getCode());
        errorToStatus.put(SmackService.ErrorCode.ERROR_LOG_IN_FAILED.getCode(), StatusCodes.ERROR_LOG_IN_FAILED.getCode());
        errorToStatus.put(SmackService.ErrorCode.ERROR_INVALID_PARAMETERS.getCode(), StatusCodes.ERROR_INVALID_PARAMETERS.getCode());
        errorToStatus.put(SmackService.ErrorCode.ERROR_INVALID_STATE_ALREADY_CONNECTED.getCode(), StatusCodes.ERROR_ALREADY_LOGGED_IN.getCode());
        errorToStatus.put(SmackService.ErrorCode.ERROR_TLS.getCode(), StatusCodes.ERROR_UNEXPECTED.getCode());
        errorToStatus.put(SmackService.ErrorCode.ERROR_UNEXPECTED.getCode(), StatusCodes.ERROR_UNEXPECTED.getCode());
    }

    /**
     * Tries to interpret the XMPP configuration received from the account settings.
     *
     * @return The configuration, or {@code null} if the configuration can not be interpreted.
     */
    @Override
    @Nullable
    protected synchronized XMPPTCPConnectionConfiguration.Builder loadConfiguration() {
        Log.i(TAG, "[loadConfiguration] Loading configuration.");

        AccountManager
                accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = getAccountsByType(getString(R.string.account_type));
        XMPPTCPConnectionConfiguration.Builder config = null;
        int port;
        String host;

        // Exactly one account of the configured type is required. With none or several, no
        // configuration is built, and the null result means no login.
        if (accounts.length == 1) {
            String accountName = accounts[0].name;
            Account account = accounts[0];

            // Get settings from account
            String domain = accountManager.getUserData(account, KEY_DOMAIN);
            String password = accountManager.getPassword(account);

            Log.i(TAG, "Account found. Name: " + accountName + " type: " + accounts[0].type + " domain: " + domain);
            config = XMPPTCPConnectionConfiguration.builder();
            // Registered on the process-wide ProviderManager on every load, so pubsub subscription
            // elements are parsed on any connection.
            ProviderManager.addExtensionProvider(EVENT_SUBSCRIPTION, NAMESPACE_SUBSCRIPTION, new SubscriptionProvider());
            if ((domain != null) && (password != null)) {
                config.setUsernameAndPassword(accounts[0].name, password);
                try {
                    config.setXmppDomain(JidCreate.domainBareFrom(domain));
                    host = accountManager.getUserData(account, KEY_HOST);
                    // Only a host given as a literal IPv4 address is used as the host address. A
                    // host name, a missing host or an unusable address falls back to the domain.
                    if (host != null && Patterns.IP_ADDRESS.matcher(host).matches()) {
                        try {
                            config.setHostAddress(InetAddress.getByAddress(getAddress(host)));
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "Unable to set host address: " + e);
                            // Fall back to the domain as host
                            host = domain;
                        }
                    }  else {
                        host = domain;
                    }
                    config.setHost(host);

                    // Set port
                    try {
                        // A missing value makes parseInt throw, as does a non-numeric one; both
                        // fall back to the standard XMPP client port 5222.
                        port = Integer.parseInt(accountManager.getUserData(account,
                                KEY_PORT));
                    } catch (Exception e) {
                        port = 5222;
                    }
                    config.setPort(port);

                    // Set BOSH url
                    bosh = accountManager.getUserData(account, KEY_BOSH);
                    // Without a configured BOSH URL, one is built from the domain with the https
                    // scheme and the /http-bind path.
                    if (bosh == null) {
                        bosh = "https://" + domain + "/http-bind";
                    }

                    // Set account expire time
                    try {
                        // A missing or unparsable expiry becomes -1, which onLogin treats as no
                        // expiry.
                        expire = Long.parseLong(accountManager.getUserData(account,
                                KEY_EXPIRE));
                    } catch (Exception e) {
                        expire = -1;
                    }
                    Log.i(TAG, "Configuration loaded");
                } catch (XmppStringprepException e) {
                    Log.e(TAG, "Incorrect domain");
                    // An invalid domain discards the whole builder, including the credentials
                    // already set on it.
                    config = null;
                }
            } else {
                Log.e(TAG, "No credentials found");
                config = null;
            }
        } else {
            Log.e(TAG, "accounts size: " + accounts.length);
            Log.i(TAG, "No login required");
        }
        return config;
    }

    /**
     * Tells when the connection and the login has been accomplished. A notification is shown in the
     * status bar.
     */
    @Override
    protected void onLogin() {
        Log.i(TAG, "Login successful");
        sessionExpired = false;
        // expire is an absolute wall-clock time in milliseconds, but the alarm runs on elapsed
        // realtime, so only the remaining span is carried over. Example: an expire one hour ahead
        // gives expireMs 3600000, and the alarm fires 3600000 ms later on the elapsed clock,
        // counting time spent asleep.
        long expireMs = expire - System.currentTimeMillis();
        if (expireMs > 0) {
            // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a later login
            // replaces the pending expiry alarm instead of adding a second one.
            Log.i(TAG, "Scheduling login timeout");

            // Broadcast event when the account expires
            Intent intent = new Intent(ACTION_LOGIN_TIMEOUT);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + expireMs,
                    PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (expire > 0) {
            // An expiry that has already passed times out at once, which stops the service. An
            // expire of -1 skips both branches. The receiver ignores its intent, so a null intent
            // is accepted.
            loginTimeoutReceiver.onReceive(this, null);
        }
        showStatusNotification(getString(R.string.status_logged_in));
        // The connection answers the devices' doorphone and notification requests from now on.
        enableDoorphoneReceiving();
        enableNotificationReceiving();
        synchronized (this) {
            if (resultReceiver != null) {
                // Successful login
                resultReceiver.send(StatusCodes.LOGGED_IN.getCode(), null);
                resultReceiver = null;
            }
        }
    }

    /**
     * Tells when the login failed.
     *
     * @param errorCode The code of the error.
     */
    @Override
    protected void onLoginFailed(SmackService.ErrorCode errorCode) {
        Log.e(TAG, "Login failed: " + errorCode);
        onLoginError(errorCode);
        // With an already-connected error the existing session is still up, so no failure notice
        // is shown.
        if (errorCode != SmackService.ErrorCode.ERROR_INVALID_STATE_ALREADY_CONNECTED)
            showStatusNotification(getString(R.string.status_login_failed), false, false);
    }

    /**
     * Tells when the host has been reconnected.
     */
    @Override
    protected void onReconnected() {
        Log.i(TAG, "Reconnected");
        sessionExpired = false;
        showStatusNotification(getString(R.string.status_reconnected));
    }

    /**
     * Tells when the host is reconnecting.
     */
    @Override
    protected void onReconnecting() {
        Log.i(TAG, "Reconnecting");
        showStatusNotification(getString(R.string.status_reconnecting));
    }

    /**
     * Tells when the reconnection failed.
     */
    @Override
    protected void onReconnectionFailed() {
        Log.i(TAG, "Reconnection failed");
        showStatusNotification(getString(R.string.status_reconnection_failed), false, false);
    }

    /**
     * Tells when a connection error occurred.
     *
     * @param e The exception related to the error.
     */
    @Override
    protected void onConnectionError(Exception e) {
        Log.e(TAG, "Connection error: " + e);
        showStatusNotification(getString(R.string.status_connection_error), false, false);
        // A restart is scheduled only while a network is available.
        if (isNetworkConnected())
            restartSelf();
    }

    /**
     * Tells when the connection has been disconnected.
     */
    @Override
    protected void onDisconnect() {
        Log.i(TAG, "Connection disconnected");
        // Without a network the service stops, and onDestroy then schedules a job that waits for
        // any network.
        if (!isNetworkConnected())
            stopSelf();
    }

    /**
     * Tells when the session has expired.
     */
    @Override
    protected void onSessionExpired() {
        Log.i(TAG, "Session expired");
        sessionExpired = true;
        showStatusNotification(getString(R.string.status_session_expired), false, false);
        // Renewal is attempted only with exactly one account, the same rule loadConfiguration
        // applies.
        if (getAccountsByType(getString(R.string.account_type)).length == 1) {
            com.pelvalin.accountmanager.AccountManager.get().requestXMPPAccountUpdate(this, new com.pelvalin.accountmanager.AccountManager.XMPPAccountUpdated() {
                @Override
                public void onUpdate() {
                    // Once the account data has been refreshed, the base setup and the start path
                    // run again so the connection is rebuilt from the refreshed account. The empty
                    // intent carries no result receiver.
                    XMPPService.super.onCreate();
                    onStartCommand(new Intent(), 0, 0);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "onError: " + e);
                    stopSelf();
                }
            });
        } else {
            Log.e(TAG, "Account not found");
        }
    }

    /**
     * Handles the received stanzas: chat room invitations, chat messages and group chat messages.
     *
     * @param stanza The received stanza.
     * @return {@code true} if the stanza has been handled, {@code false} otherwise.
     */
    @Override
    protected boolean onStanzaReceived(Stanza stanza) {
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            // A MUCUser instance is created only to read its namespace.
            String mucNamespace = new MUCUser().getNamespace();
            if (stanza.getExtension(mucNamespace) != null) {
                MUCUser mucUser = (MUCUser) stanza.getExtension(mucNamespace);
                // Only an invite that names its sender is handled. Other MUC messages fall through
                // and return false.
                if (mucUser.getInvite() != null && mucUser.getInvite().getFrom() != null) {
                    Log.i(TAG, "Session invitation received");
                    Roster roster = getRoster();
                    if (roster != null) {
                        for (RosterEntry entry : roster.getEntries()) {
                            // When the inviter is in the roster, the roster name is passed as
                            // inviter name. Otherwise the inviter address is used in its place
                            // below.
                            if (entry.getJid().equals(mucUser.getInvite().getFrom().asBareJid())) {
                                onInvitation(stanza.getFrom().toString(), mucUser.getInvite().getFrom().toString(),
                                        entry.getName(), mucUser.getInvite().getReason());
                                return true;
                            }
                        }
                    }
                    onInvitation(stanza.getFrom().toString(), mucUser.getInvite().getFrom().toString(),
                            mucUser.getInvite().getFrom().toString(), mucUser.getInvite().getReason());
                    return true;
                }
            } else {
                // Chat messages without a body are not handled here.
                if (message.getType() == Message.Type.chat && message.getBody() != null) {
                    Log.i(TAG, "Chat message received");
                    Roster roster = getRoster();
                    if (roster != null) {
                        for (RosterEntry entry : roster.getEntries()) {
                            if (entry.getJid().equals(message.getFrom().asBareJid())) {
                                onChat(message.getFrom().toString(), entry.getName(), message.getBody());
                                return true;
                            }
                        }
                    }
                    onChat(message.getFrom().toString(), message.getFrom().toString(), message.getBody());
                    return true;
                }
                // Group chat messages are passed on even when the body is null.
                if (message.getType() == Message.Type.groupchat) {
                    Log.i(TAG, "Group chat message received");
                    onGroupChat(message.getBody());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells when the connection is waiting for the network. A notification is shown in the
     * status bar.
     */
    @Override
    protected void onWaitingForNetwork() {
        Log.i(TAG, "Waiting for network");
        showStatusNotification(getString(R.string.status_waiting_network), true, false);
    }

    /**
     * Tells when the connection is waiting for reconnection attempt. A notification is shown in the
     * status bar.
     *
     * @param seconds Seconds to the next try.
     */
    @Override
    protected void onWaitingForReconnection(int seconds) {
        Log.i(TAG, "Waiting for reconnection " + seconds + " seconds");
        showStatusNotification(getString(R.string.status_waiting_reconnection) + ": " + seconds);
    }

    /**
     * Shows a notification in the status bar and tells when a connect attempt is initiated.
     */
    @Override
    protected void onConnecting() {
        // The devices of an earlier connection send nothing on this one, which subscribes its own
        // once it is logged in.
        deviceListeners.clear();
        showStatusNotification(getString(R.string.label_logging));
    }

    /**
     * Processes commands sent to the service. If a result receiver is specified, it is stored to
     * release it when the login process comes to an end.
     *
     * @param intent The intent containing the command.
     */
    @Override
    protected boolean processCommand(Intent intent) {
        // The latest receiver replaces any earlier one. It is answered once by onLogin or
        // onLoginError and then cleared. This method always returns false.
        if ((intent != null) && (intent.getParcelableExtra(KEY_RECEIVER) != null) && (intent.getParcelableExtra(KEY_RECEIVER) instanceof ResultReceiver)) {
            synchronized (this) {
                resultReceiver = (ResultReceiver) intent.getParcelableExtra(KEY_RECEIVER);
            }
            Log.d(TAG, "Result receiver registered");
        }
        return false;
    }

    /**
     * Builds the intent of the service whose class name is read from the service XML resource.
     *
     * @param context The context.
     * @return The intent of the service.
     * @throws ClassNotFoundException If the configuration can not be read or the class is not found.
     */
    @NonNull
    public static Intent getServiceIntent(Context context) throws ClassNotFoundException {
        int eventType;
        final String NODE_STRING = "string";
        final String NAME_ATTR = "name";
        final String SERVER_VALUE = "component_name_xmpp_service";
        String service = "";
        try {
            XmlResourceParser xpp = context.getResources().getXml(R.xml.service);
            while ((eventType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
                // Looks for the text of the string element named component_name_xmpp_service. The
                // xpp.next() in the condition steps onto the text node, and the loop's own next()
                // then moves past it.
                if (eventType == XmlPullParser.START_TAG && NODE_STRING.equals(xpp.getName()) && SERVER_VALUE.equals(xpp.getAttributeValue(null, NAME_ATTR)) && xpp.next() == XmlPullParser.TEXT) {
                    service = xpp.getText();
                }
                xpp.next();
            }
        } catch (Exception e) {
            // Any read or parse failure is turned into ClassNotFoundException, so callers handle a
            // single exception type.
            Log.e(TAG, "Configuration parse exception: " + e.getMessage());
            throw new ClassNotFoundException();
        }
        Intent intent;
        intent = new Intent(context, Class.forName(service));
        return intent;
    }

    /**
     * Retrieves the history events of a device.
     *
     * @param history - history event
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void getHistory(History history) {
        String jid = history.getJid();
        if (!deviceListeners.containsKey(history.getJid())) {
            try {
                deviceListeners.put(jid, XMPPTransport.getInstance().get().getDevice(jid));
            } catch (Exception e) {
                Log.e(TAG, "getHistory error: " + e);
                EventBus.getDefault().post(new com.pelvalin.xmppservice.eventbus.state.History.HistoryError(history.getJid(),
                        new Date(), history.getFeature(), DeviceErrorType.ILLEGAL_ARGUMENT, history.isClearCache()));
                return;
            }
        }
        // Begin and end are passed as null when absent. Every result carries the request's jid,
        // feature and clearCache flag so receivers can match it to its request.
        deviceListeners.get(history.getJid()).
                getHistory().retrieveHistoryEvents(history.getId(),
                history.getBegin() != null ? new Timestamp(history.getBegin().getTime()) : null,
                history.getEnd() != null ? new Timestamp(history.getEnd().getTime()) : null,
                history.getOffset(),
                history.getCount(),
                history.getOrder(),
                history.getCriteria(),
                history.getTotal(), new com.pelvalin.history.History.HistoryListener() {
                    @Override
                    public void onError(Error error) {
                        com.pelvalin.xmppservice.eventbus.state.History.HistoryError err =
                                new com.pelvalin.xmppservice.eventbus.state.History.HistoryError(history.getJid(), new
                                        Date(), history.getFeature(), DeviceErrorType.getDeviceErrorResult(error), history.isClearCache());
                        EventBus.getDefault().post(err);
                    }

                    @Override
                    public void onEvents(List<HistoryIQ.Event> events) {
                        com.pelvalin.xmppservice.eventbus.state.History.HistorySuccess success =
                                new com.pelvalin.xmppservice.eventbus.state.History.HistorySuccess(history.getJid(), new
                                        Date(), history.getFeature(), events, history.isClearCache());
                        EventBus.getDefault().post(success);
                    }
                });
    }

    /**
     * Binds the service to the client.
     *
     * @param intent The intent requesting the binding.
     * @return The object implementing the interface to access the service functionalities.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding also registers for EventBus events, so a service that is only bound still
        // handles device requests. The check is needed because EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return binder;
    }

    /**
     * Starts the service in foreground.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate XMPP service ");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground id 9 equals STATUS_NOTIFICATION_ID, so every later showStatusNotification
        // call replaces this foreground notification instead of adding a second one.
        // notificationManager has to be assigned first because showStatusNotification posts
        // through it.
        startForeground(9, showStatusNotification(getString(R.string.status_running), false, false));
        boolean writeFileLoginEnabled =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("file_login", false);
        boolean writePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean logEnabled = writeFileLoginEnabled && writePermissionGranted;
        // File logging needs both the preference and the storage permission. It is set before the
        // first creation log so that line goes to the file too.
        Log.setLogToFile(logEnabled);
        Log.i(TAG, "Creating service...");
        super.onCreate();
        registerReceiver(loginTimeoutReceiver, new IntentFilter(ACTION_LOGIN_TIMEOUT));
        // If onStartCommand does not follow within 2000 ms, for example when the service is only
        // bound, timeoutTask schedules a restart in 60 seconds and stops the service.
        // onStartCommand removes this callback.
        handler.postDelayed(timeoutTask, SERVICE_START_TIMEOUT_MS);
        Log.i(TAG, "onCreate: Service created. Restart flag is set to: " + serviceRestart);
        // A fresh instance clears the restart flag left by the instance that scheduled it.
        serviceRestart = false;
        serviceRunning = true;
    }

    /**
     * Destroys the service and schedules a job that runs when a network connection is available.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service...");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        unregisterReceiver(loginTimeoutReceiver);
        LocalBroadcastManager.getInstance(XMPPService.this).unregisterReceiver(widgetBroadcastReceiver);
        // Clears the status notification. When the session expired, a non-ongoing notice is posted
        // again so it stays visible after the service is gone.
        notificationManager.cancelAll();
        if (sessionExpired) {
            showStatusNotification(getString(R.string.status_session_expired), true, false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ComponentName serviceComponent = new ComponentName(getPackageName(), JobSchedulerService.class.getName());
            PersistableBundle extras = new PersistableBundle();
            // ERROR is present only when onLoginError stopped the service and recorded the code.
            // Otherwise the extras are empty.
            if (errorCode != null) {
                extras.putInt("ERROR", errorCode.getCode());
            }
            // Job id 1 is fixed, so each destroy replaces any job still pending from an earlier
            // one. The job is persisted across reboots and needs any network. schedule can throw,
            // for example when the app lacks the boot-completed permission that persisted jobs
            // require, hence the catch.
            JobInfo jobInfo = new JobInfo.Builder(1, serviceComponent).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setExtras(extras).build();
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                try {
                    scheduler.schedule(jobInfo);
                } catch (Exception e) {
                    Log.e(TAG, "[onDestroy] " + e);
                }
            }
        }
        Log.i(TAG, "Service destroyed. restart: " + serviceRestart);
        // A restart scheduled by restartSelf suppresses the stop broadcast, so listeners hear only
        // of a final stop.
        if (!serviceRestart) {
            Intent intent = new Intent();
            intent.setAction(ACTION_SERVICE_STOP);
            sendBroadcast(intent);
        }
        serviceRunning = false;
    }

    /**
     * Processes commands sent to the service.
     *
     * @param intent  The intent containing the command.
     * @param flags   Flags. They are ignored.
     * @param startId Request id. It is ignored.
     * @return Constant representing how the system should treat the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: restart flag: " + serviceRestart);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        serviceRestart = false;
        // Cancels the start watchdog posted in onCreate, so a service that was actually started is
        // not restarted and stopped.
        handler.removeCallbacks(timeoutTask);
        sendStartBroadcast();
        //Register broadcast receivers for communication between widget and XMPP service

        LocalBroadcastManager.getInstance(XMPPService.this).unregisterReceiver(widgetBroadcastReceiver);
        LocalBroadcastManager.getInstance(XMPPService.this).registerReceiver(widgetBroadcastReceiver, new IntentFilter("com.pelvalin.widget.action.COMMON"));

        return super.onStartCommand(intent, flags, startId);
    }

    private void sendStartBroadcast() {
        Intent intent = new Intent();
        // FLAG_RECEIVER_FOREGROUND lets receivers handle the start broadcast at foreground
        // priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.setAction(ACTION_SERVICE_START);
        sendBroadcast(intent);
    }

    private BroadcastReceiver widgetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            Log.i(TAG, "[onReceive] action: " + action);
            String jid = intent.getStringExtra("jid");
            String namespace = intent.getStringExtra("namespace");
            String feature = intent.getStringExtra("feature");
            // valueOf throws on a missing or unknown type, which ends onReceive before any request
            // is made.
            ActionType actionType = ActionType.valueOf(intent.getStringExtra("type"));
            HashMap<String, String> attribute = new HashMap<>();
            try {
                // An unchecked cast. A missing extra yields null, and a failed read leaves the
                // empty map.
                attribute = (HashMap<String, String>) intent.getSerializableExtra("attribute");
            } catch (Exception e) {
                Log.w(TAG, "[onReceive] Cannot load attribute map. " + e);
            }
            String value = intent.getStringExtra("value");
            String passcode = intent.getStringExtra("passcode");
            switch (actionType) {
                case SET:
                    // Subscribing first puts the device into deviceListeners synchronously.
                    // setDeviceFeatureValue reports ILLEGAL_ARGUMENT for a jid not yet there, and
                    // the new state arrives through the subscription's listener.
                    subscribe(new Subscribe("device.state.subscription.widget", jid, namespace, feature));
                    setDeviceFeatureValue(new com.pelvalin.xmppservice.eventbus.event.Device.DeviceSet(jid, namespace, feature, attribute, passcode, value));
                    break;
                case GET:
                    getDeviceFeatureValue(new com.pelvalin.xmppservice.eventbus.event.Device.DeviceGet(jid, namespace, feature));
                    break;
                case SUBSCRIBE:
                    // All widget requests share one tag, so the widgets count as a single
                    // subscriber in subscriptionDeviceListeners.
                    subscribe(new Subscribe("device.state.subscription.widget", jid, namespace, feature));
                    break;
                case UNSUBSCRIBE:
                    unsubscribe(new Unsubscribe("device.state.subscription.widget", jid, namespace, feature));
                    break;
                default:
                    Log.w(TAG, "[onReceive] Unsupported action: " + action);
            }
        }
    };

    /**
     * Tells when a chat message is received.
     *
     * @param from    The chat address.
     * @param alias   The chat alias.
     * @param message The message.
     */
    private void onChat(String from, String alias, String message) {
        Log.d(TAG, "Chat not handled");
    }

    /**
     * Tells when an invitation is received. Override it to handle the event.
     *
     * @param room        The address of the chat room.
     * @param inviter     The id of the inviter.
     * @param inviterName Name of the inviter.
     * @param reason      Reason for the invitation.
     */
    private void onInvitation(String room, String inviter, String inviterName, String reason) {
        Log.d(TAG, "Invitation not handled");
    }

    /**
     * Tells when a doorphone acknowledged event has been received.
     *
     * @param id The id of the doorphone event.
     */
    private void onDoorphoneAcknowledged(String id) {
        Log.d(TAG, "Doorphone acknowledgement not handled");
    }

    /**
     * Tells when a doorphone ringing event has been received.
     *
     * @param from     The id of the sender.
     * @param id       The id of the doorphone event.
     * @param cameraId The id of the camera.
     * @param switchId The id of the switch used to open the door.
     * @param title    The title of the doorphone.
     */
    private void onDoorphoneRinging(String from, String id, String cameraId, String switchId, String title) {
        Log.d(TAG, "Doorphone ringing not handled");
    }

    /**
     * Tells when a group chat message is received.
     *
     * @param message The message.
     */
    private void onGroupChat(String message) {
        Log.d(TAG, "Group chat not handled");
    }

    /**
     * Tells when a login error occurs. Communicates the status to the result receiver, if exists.
     * Otherwise the service is stopped or restarted, depending on the error.
     *
     * @param code The error code.
     * @return {@code true} if the error was handled without stopping or restarting the service,
     * {@code false} otherwise.
     */
    private boolean onLoginError(SmackService.ErrorCode code) {
        // A waiting result receiver gets exactly one status and is then dropped. In that case the
        // service neither stops nor restarts. A code without an entry in errorToStatus is reported
        // as ERROR_UNEXPECTED.
        synchronized (this) {
            if (resultReceiver != null) {
                Integer status = errorToStatus.get(code.getCode());
                if (status == null) {
                    resultReceiver.send(StatusCodes.ERROR_UNEXPECTED.getCode(), null);
                } else {
                    resultReceiver.send(status, null);
                }
                resultReceiver = null;
                return true;
            }
        }
        // An existing connection needs no stop or restart.
        if (code == SmackService.ErrorCode.ERROR_INVALID_STATE_ALREADY_CONNECTED) {
            return true;
        }
        Log.e(TAG, "[onLoginError] code: " + code + " restarting service, resultReceiver is null");
        // For these four codes the service stops and keeps the code for the job extras written in
        // onDestroy. Any other code schedules a restart in 60 seconds.
        switch (code) {
            case ERROR_CONNECTION_FAILED_NETWORK_UNREACHABLE:
            case ERROR_CONNECTION_REFUSED:
            case ERROR_INVALID_PARAMETERS:
            case ERROR_LOG_IN_FAILED:
                errorCode = code;
                stopSelf();
                break;
            default:
                restartSelf();
                break;
        }
        return false;
    }

    /**
     * Tells when the login has timed out.
     */
    private void onLoginTimedOut() {
        Log.e(TAG, "onLoginTimedOut called ");
    }

    /**
     * Tells when a device notification event has been received.
     *
     * @param id        The id of the device.
     * @param title     The title of the device.
     * @param timestamp The time when the event occurred.
     * @param state     The state of the device.
     * @param url       The URL to the resource.
     * @param priority  The priority of the event.
     */
    private void onNotification(int id, String title, Date timestamp, String state, String url, String priority) {
        Log.d(TAG, "Notification not handled");
    }

    /**
     * Registers the protocol provider for device IQ package.
     *
     * @param iqName       - IQ name
     * @param iqNamespace- IQ namespace
     */
    private void addDeviceProviders(String iqName, String iqNamespace) {
        // Both an IQ provider and an extension provider are registered for the same element, so it
        // is parsed both as a top-level IQ and when nested in other stanzas.
        ProviderManager.addIQProvider(iqName, iqNamespace, new DeviceIQProvider());
        ProviderManager.addExtensionProvider(iqName, iqNamespace, new DeviceExtensionProvider());
    }

    /**
     * Listens for doorphone IQ packages.
     *
     * @throws IllegalStateException If the connection has not been initialized.
     */
    protected void enableDoorphoneReceiving() throws IllegalStateException {
        registerNewIQ("doorphone", "urn:hermess:doorphone", IQ.Type.set, new DoorphoneIQProvider(), (packet) ->
        {
            DoorphoneIQ doorphoneIQ = (DoorphoneIQ) packet;
            switch (doorphoneIQ.getDoorphoneState()) {
                case RINGING:
                    Log.i(TAG, "Doorphone ringing event received");
                    onDoorphoneRinging(doorphoneIQ.getFrom().asUnescapedString(), doorphoneIQ.getDoorphoneId(),
                            doorphoneIQ.getCameraJid(), doorphoneIQ.getSwitchJid(), doorphoneIQ.getTitle());
                    break;
                case ACKNOWLEDGED:
                    Log.i(TAG, "Doorphone acknowledged event received");
                    onDoorphoneAcknowledged(doorphoneIQ.getDoorphoneId());
                    break;
                // Unknown doorphone states are answered with feature_not_implemented. Known states
                // fall through to an empty result IQ.
                default:
                    Log.i(TAG, "Unknown doorphone event received");
                    return IQ.createErrorResponse(doorphoneIQ, XMPPError.from(XMPPError.Condition.feature_not_implemented, ""));
            }

            return IQ.createResultIQ(packet);
        });
    }

    /**
     * Listens for multi-user chat packages.
     */
    protected void enableMultiUserChatReceiving() {
        ProviderManager.addExtensionProvider(MUCUser.ELEMENT, MUCUser.NAMESPACE, new MUCUserProvider());
    }

    /**
     * Listens for notification IQ packages.
     *
     * @throws IllegalStateException If the connection has not been initialized.
     */
    protected void enableNotificationReceiving() throws IllegalStateException {
        registerNewIQ("notification", "urn:hermess:notification", IQ.Type.set, new NotificationIQProvider(), (packet) -> {
            NotificationIQ notificationIQ = (NotificationIQ) packet;
            // Id, timestamp and state are required. If one is missing, the IQ is answered with
            // bad_request and onNotification is not called. Priority is optional and passed on as
            // null.
            if (notificationIQ.getId() == null || notificationIQ.getTimestamp() == null || notificationIQ.getNotificationState() == null)
                return IQ.createErrorResponse(notificationIQ, XMPPError.from(XMPPError.Condition.bad_request, "Missing attributes"));
            onNotification(notificationIQ.getId(), notificationIQ.getTitle(), notificationIQ.getTimestamp(),
                    notificationIQ.getNotificationState().toString(), notificationIQ.getUrl(),
                    (notificationIQ.getPriority() == null) ? null : notificationIQ.getPriority().toString());
            return IQ.createResultIQ(packet);
        });
    }

    /**
     * Removes the protocol providers for the device IQ package.
     *
     * @param iqName       - The name
     * @param iqNamespace- The namespace
     */
    protected void removeProviders(String iqName, String iqNamespace) {
        ProviderManager.removeIQProvider(iqName, iqNamespace);
        ProviderManager.removeExtensionProvider(iqName, iqNamespace);
    }

    /**
     * Gets all the accounts of a certain type stored in the device.
     *
     * @param accountTypeXMPPAccount - The type of account
     * @return All the accounts of certain type stored in the device
     */
    @SuppressLint("MissingPermission")
    private Account[] getAccountsByType(String accountTypeXMPPAccount) {
        return com.pelvalin.accountmanager.AccountManager.get().getAccountsByType(this, accountTypeXMPPAccount);
    }

    /**
     * Converts the IP address from string to byte array.
     *
     * @param ip The host IP
     * @return An byte array containing the IP
     */
    private byte[] getAddress(String ip) throws UnknownHostException {
        StringTokenizer st = new StringTokenizer(ip, ".");
        byte[] hostIP = new byte[4];
        int tempIP = 0x00000000;
        // Exactly four dot-separated parts are required, so "10.0.1" and "10.0.0.1.5" are rejected
        // here. A part above 255 is rejected in the loop below.
        if (st.countTokens() != 4) {
            throw new UnknownHostException("Invalid host ip");
        }

        while (st.hasMoreTokens()) {
            int temp = Integer.valueOf(st.nextToken());
            if (temp > 0xFF) {
                throw new UnknownHostException("Invalid host ip");
            }
            tempIP = (tempIP << 8) + temp;
        }
        hostIP[3] = (byte) (tempIP & 0xFF);
        hostIP[2] = (byte) ((tempIP >> 8) & 0xFF);
        hostIP[1] = (byte) ((tempIP >> 16) & 0xFF);
        hostIP[0] = (byte) ((tempIP >> 24) & 0xFF);
        return hostIP;
    }

    /**
     * Schedules a service restart in 60 seconds (60000 milliseconds).
     */
    private void restartSelf() {
        Log.d(TAG, "Restart self ");
        // Set before the alarm so that onDestroy, reached through the stopSelf calls that follow a
        // restart, skips the ACTION_SERVICE_STOP broadcast. onCreate and onStartCommand clear the
        // flag again.
        serviceRestart = true;
        // The service intent is sent with request code 0 and FLAG_CANCEL_CURRENT, which drops any
        // pending restart. Repeated calls therefore leave one restart, 60000 ms after the last
        // call.
        Intent intent;
        try {
            intent = getServiceIntent(this);
        } catch (Exception e) {
            Log.e(TAG, "restartSelf: " + e.getMessage());
            return;
        }

        ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_OFFSET_MS, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Sets the time of a domain.
     *
     * @param domain    The domain.
     * @param timestamp The time to set.
     * @param listener  The listener of the result.
     */
    private void setTime(String domain, Timestamp timestamp, Time.TimeSetListener listener) throws IllegalArgumentException {
        // Created once with the first domain passed. Later calls reuse that instance whatever
        // domain they pass.
        if (time == null) {
            time = new Time(getConnection(), domain);
        }
        time.setTime(timestamp, listener);
    }

    /**
     * Displays an ongoing notification in the status bar of the device.
     *
     * @param text The notification text.
     */
    private Notification showStatusNotification(String text) {
        // The one-argument form shows an ongoing notification.
        return showStatusNotification(text, false);
    }

    /**
     * Displays an ongoing notification in the status bar of the device.
     *
     * @param text      The notification text.
     * @param overwrite Currently unused.
     */
    private Notification showStatusNotification(String text, boolean overwrite) {
        return showStatusNotification(text, overwrite, true);
    }

    /**
     * Displays a notification in the status bar of the device.
     *
     * @param text      The notification text.
     * @param overwrite Currently unused.
     * @param silent    {@code true} to show the notification as ongoing, {@code false} otherwise.
     */
    private Notification showStatusNotification(String text, boolean overwrite, boolean silent) {
        Notification notification;
        Intent intent = new Intent(ACTION_SERVICE_APPLICATION_START);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String contentTitle = getString(R.string.xmpp_service_name);
        final String NOTIFICATION_CHANNEL_ID = "XMPP_notification_channel";
        // silent only sets the ongoing flag: true keeps the notification from being swiped away.
        // Auto-cancel is off, so tapping does not remove it. A tap sends
        // ACTION_SERVICE_APPLICATION_START.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle).setContentText(text).setAutoCancel(false).setOngoing(silent)
                .setSmallIcon(R.drawable.icon).setContentIntent(pendingIntent);
        notification = builder.build();
        // Create the channel for Android 8 devices
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel to be shown. Creating an
            // existing channel again does not reset the user's settings, so this runs on every
            // call.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    contentTitle,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id makes each status replace the previous one.
        notificationManager.notify(STATUS_NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * Subscribes to the time of a domain.
     *
     * @param domain            The domain.
     * @param listener          The listener of the time changes.
     * @param subscribeListener The listener of the subscription result.
     */
    private void subscribeTime(String domain, Time.TimeListener listener, TimeManager.TimeSubscribeListener subscribeListener) {
        if (time == null) {
            time = new Time(getConnection(), domain);
        }
        if (subscribeListener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_SUBSCRIBE.getMessage());
        }
        time.subscribe(listener, new Time.TimeSubscribeListener() {
            @Override
            public void onError(Error error) {
                subscribeListener.onError(domain, error);
            }

            @Override
            public void onSubscribe(Boolean subscribed) {
                // The subscribed flag is not forwarded; every callback here reports success.
                subscribeListener.onSuccess(domain);
            }
        });
    }

    /**
     * Unsubscribes from the time of a domain.
     *
     * @param domain              The domain.
     * @param unsubscribeListener The listener of the unsubscription result.
     */
    private void unsubscribeTime(String domain, TimeManager.TimeSubscribeListener unsubscribeListener) throws IllegalArgumentException {
        if (unsubscribeListener == null) {
            throw new IllegalArgumentException(ExceptionMessages.ILLEGAL_ARGUMENT_UNSUBSCRIBE.getMessage());
        }
        if (time == null) {
            time = new Time(getConnection(), domain);
        }
        time.unsubscribe(new Time.TimeSubscribeListener() {
            @Override
            public void onError(Error error) {
                unsubscribeListener.onError(domain, error);
            }

            @Override
            public void onSubscribe(Boolean subscribed) {
                unsubscribeListener.onSuccess(domain);
            }
        });
    }

    private void sendDelegationEvent(String jid, DeviceData deviceData, @NonNull DeviceManager.DelegateListener delegateListener) throws IllegalArgumentException {
        if (delegateListener == null) {
            throw new IllegalArgumentException(DeviceErrorType.ILLEGAL_ARGUMENT_DEVICE_LISTENER.toString());
        }
        synchronized (deviceListeners) {
            if (!deviceListeners.containsKey(jid)) {
                try {
                    deviceListeners.put(jid, XMPPTransport.getInstance().get().getDevice(jid));
                } catch (Exception e) {
                    delegateListener.onError(DeviceErrorType.ILLEGAL_ARGUMENT_DEVICE_ERROR_LISTENER);
                    return;
                }
            }
            try {
                deviceListeners.get(jid).sendDelegationEvent(deviceData, new com.pelvalin.device.DeviceListener.DelegateListener() {
                    @Override
                    public void onError(List<Error> error) {
                        // onError is called once for each error in the list.
                        for (Error err : error) {
                            delegateListener.onError(DeviceErrorType.getErrorType(err.getStanzaError()));
                        }
                    }

                    @Override
                    public void onFinished() {
                        delegateListener.onFinished();
                    }
                });
            } catch (IllegalArgumentException iae) {
                // Argument errors raised at once, before any reply, are mapped from the exception
                // message.
                delegateListener.onError(DeviceErrorType.getErrorType(iae.getMessage()));
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void activeDelegation(Delegation delegation) {
        if (delegation.getState() != Delegation.State.ACTIVATE) {
            return;
        }
        synchronized (deviceListeners) {
            String jid = delegation.getJid();
            String period = delegation.getPeriod();
            if (!deviceListeners.containsKey(jid)) {
                try {
                    deviceListeners.put(jid, XMPPTransport.getInstance().get().getDevice(jid));
                } catch (Exception e) {
                    EventBus.getDefault()
                            .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                    Delegation.State.ACTIVATE,
                                    DeviceErrorType.getErrorType(e.getMessage())));
                    return;
                }
            }

            try {
                deviceListeners.get(jid).activeDelegation(period,
                        new com.pelvalin.device.DeviceListener.DelegateListener() {
                            @Override
                            public void onError(List<Error> error) {
                                for (Error err : error) {
                                    EventBus.getDefault()
                                            .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                                    Delegation.State.ACTIVATE,
                                                    DeviceErrorType.getDeviceErrorResult(err)));
                                }
                            }
                            @Override
                            public void onFinished() {
                                EventBus.getDefault()
                                        .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                                Delegation.State.ACTIVATE));
                            }
                        });
            } catch (IllegalArgumentException iae) {
                EventBus.getDefault()
                        .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                Delegation.State.ACTIVATE,
                                DeviceErrorType.getErrorType(iae.getMessage())));
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void deactivateDelegation(Delegation delegation) {
        if (delegation.getState() != Delegation.State.DEACTIVATE) {
            return;
        }
        String jid = delegation.getJid();
        synchronized (deviceListeners) {
            if (!deviceListeners.containsKey(jid)) {
                try {
                    deviceListeners.put(jid, XMPPTransport.getInstance().get().getDevice(jid));
                } catch (Exception e) {
                    EventBus.getDefault()
                            .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                    Delegation.State.DEACTIVATE,
                                    DeviceErrorType.ILLEGAL_ARGUMENT_DEVICE_ERROR_LISTENER));
                    return;
                }
            }
            deviceListeners.get(jid).deactiveDelegation(new com.pelvalin.device.DeviceListener.DelegateListener() {
                @Override
                public void onError(List<Error> error) {
                    for (Error err : error) {
                        EventBus.getDefault()
                                .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                        Delegation.State.DEACTIVATE,
                                        DeviceErrorType.getDeviceErrorResult(err)));
                    }
                }
                @Override
                public void onFinished() {
                    EventBus.getDefault()
                            .post(new com.pelvalin.xmppservice.eventbus.state.Delegation(
                                    Delegation.State.DEACTIVATE));
                }
            });
        }
    }
    /**
     * Requests the value of one or more device features
     *
     * @param deviceGet - device get event
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void getDeviceFeatureValue(com.pelvalin.xmppservice.eventbus.event.Device.DeviceGet deviceGet) {
        String jid = deviceGet.getJid();
        String feature = deviceGet.getFeature();
        List<String> features = deviceGet.getFeatures();
        String namespace = deviceGet.getNamespace();
        if (!deviceListeners.containsKey(jid)) {
            try {
                deviceListeners.put(jid, XMPPTransport.getInstance().get().getDevice(jid));
            } catch (Exception ex) {
                Log.e(TAG, "getDeviceFeatureValue: " + ex);
                com.pelvalin.xmppservice.eventbus.state.Device.DeviceError deviceError = new com.pelvalin.xmppservice.eventbus.state.Device.DeviceError(jid, namespace, feature, new Date(), DeviceErrorType.ALREADY_REMOVED);
                EventBus.getDefault().post(deviceError);
                return;
            }
        }
        try {
            // A single feature takes precedence over the feature list. With neither, nothing is
            // requested.
            if (feature != null) {
                deviceListeners.get(jid).get(feature, namespace, deviceStateListenerEventBus);
            } else if (features != null) {
                deviceListeners.get(jid).get(features, namespace, deviceStateListenerEventBus);
            }
        } catch (Exception e) {
            com.pelvalin.xmppservice.eventbus.state.Device.DeviceError deviceError = new com.pelvalin.xmppservice.eventbus.state.Device.DeviceError(jid, namespace, feature, new Date(), DeviceErrorType.ILLEGAL_ARGUMENT);
            EventBus.getDefault().post(deviceError);
            Log.e(TAG, "getDeviceFeatureValue: error: " + e + " jid: " + jid + " feature " + feature);
        }
    }

    /**
     * Set device feature new state
     *
     * @param device - device set event
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void setDeviceFeatureValue(com.pelvalin.xmppservice.eventbus.event.Device.DeviceSet device) {
        // Only devices already in deviceListeners can be set; no device is fetched here. Success
        // is only logged, and the new value arrives through a state listener.
        if (deviceListeners.containsKey(device.getJid())) {
            deviceListeners.get(device.getJid()).set(device.getFeature(), device.getNamespace(), device.getPasscode(), device.getValue(), device.getAttributes(), new DeviceSetResult() {
                @Override
                public void onSetError(Error error) {
                    // As a device's error: to EventBus, and to the home-screen widgets that show the feature.
                    deviceStateListenerEventBus.onDeviceError(device.getJid(), device.getNamespace(), device.getFeature(), Collections.singletonList(error), new Date());
                }

                @Override
                public void onSetSuccess() {
                    Log.d(TAG, "onSetSuccess device jid: " + device.getJid() + " feature: " + device.getFeature());
                }
            });
        } else {
            EventBus.getDefault().post(new com.pelvalin.xmppservice.eventbus.state.Device.DeviceError(device.getJid(), device.getNamespace(), device.getFeature(), new Date(), DeviceErrorType.ILLEGAL_ARGUMENT));
        }
    }

    /**
     * Subscribes device for its feature state's changes
     *
     * @param subscribe - device subscribe event
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void subscribe(Subscribe subscribe) {
        final String jid = subscribe.getJid();
        final String feature = subscribe.getFeature();
        final String namespace = subscribe.getNamespace();
        final String tag = subscribe.getTag();

        synchronized (deviceListeners) {
            if (!deviceListeners.containsKey(jid)) {
                try {
                    deviceListeners.put(jid, XMPPTransport.getInstance().get()
                            .getDevice(jid));
                } catch (Exception e) {
                    Log.e(TAG, "[subscribe] No connection available for subscription. Exception: " + e);

                    EventBus.getDefault().post(
                            new Subscription.SubscriptionFailed(jid, namespace, feature, new Date(), DeviceErrorType.getErrorType(Error.SUBSCRIPTION_FAILED.getStanzaError())));
                    return;
                }
            }
            try {
                DeviceListener.DeviceSubscribeListener deviceSubscribeListener = new DeviceListener.DeviceSubscribeListener() {
                    @Override
                    public void onError(List<Error> errors) {
                        for (Error error : errors) {
                            Log.e(TAG, "[subscribe - onError] jid: " + jid + ", feature: " + feature + ", error type: " + error);
                            EventBus.getDefault()
                                    .post(new Subscription.SubscriptionFailed(jid, namespace, feature,
                                            new Date(), DeviceErrorType.getErrorType(error.getStanzaError())));
                        }
                    }

                    @Override
                    public void onSubscribed(boolean subscribed) {
                        Subscription.SubscriptionSuccess success =
                                new Subscription.SubscriptionSuccess(jid, namespace, feature, new Date());
                        if (subscribed) {
                            if (!subscriptionDeviceListeners.containsKey(jid)) {
                                subscriptionDeviceListeners.put(jid, new TreeSet<>());
                            }
                            // Tags are kept per jid, not per feature, in a TreeSet, so the same
                            // tag added twice counts once.
                            subscriptionDeviceListeners.get(jid).add(tag);
                            deviceListeners.get(jid).addStateListener(feature,
                                    namespace,
                                    deviceStateListenerEventBus);
                            EventBus.getDefault().post(success);
                            widgetSubscribed(jid, feature);
                        } else {
                            // This subscribe call takes the state listener directly, so no
                            // addStateListener follows on this branch.
                            deviceListeners.get(jid).subscribe(feature, namespace,
                                    deviceStateListenerEventBus, new DeviceListener.DeviceSubscribeListener() {
                                        @Override
                                        public void onError(List<Error> errors) {
                                            for (Error error : errors) {

                                                EventBus.getDefault()
                                                        .post(new Subscription.SubscriptionFailed(jid, namespace, feature,
                                                                new Date(), DeviceErrorType.getDeviceErrorResult(error)));
                                            }
                                        }

                                        @Override
                                        public void onSubscribed(boolean subscribed) {
                                            if (!subscriptionDeviceListeners.containsKey(jid)) {
                                                subscriptionDeviceListeners.put(jid, new TreeSet<>());
                                            }
                                            subscriptionDeviceListeners.get(jid).add(tag);
                                            EventBus.getDefault().post(new Subscription.SubscriptionSuccess(jid, namespace, feature, new Date()));
                                            widgetSubscribed(jid, feature);
                                        }
                                    });
                        }
                    }
                };
                // Asks the device whether it is already subscribed. If it is, only the local state
                // listener is attached; otherwise a new subscription is made.
                deviceListeners.get(jid).isSubscribed(feature, namespace, deviceSubscribeListener);
            } catch (Exception e) {
                Log.e(TAG, "[subscribe] Exception: " + e);

                EventBus.getDefault().post(new Subscription.SubscriptionFailed(jid, namespace, feature, new Date(), DeviceErrorType.getErrorType(Error.SUBSCRIPTION_FAILED.getStanzaError())));
            }
        }
    }

    /**
     * Unsubscribes device from its feature state's changes
     *
     * @param unsubscribe - device unsubscribe event
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.ASYNC)
    public void unsubscribe(Unsubscribe unsubscribe) {
        final String jid = unsubscribe.getJid();
        final String feature = unsubscribe.getFeature();
        synchronized (deviceListeners) {
            // Unknown jids are ignored.
            if (deviceListeners.containsKey(jid)) {
                // A null feature drops the whole device entry. For a named feature, the listener
                // is removed only when the last tag for the jid is gone.
                if (feature == null) {
                    deviceListeners.remove(jid);
                } else if (subscriptionDeviceListeners.containsKey(jid)) {
                    TreeSet<String> subscriptionList = subscriptionDeviceListeners.get(jid);
                    subscriptionList.remove(unsubscribe.getTag());
                    if (subscriptionList.isEmpty()) {
                        deviceListeners.get(jid).removeListener(feature);
                        subscriptionDeviceListeners.remove(jid);
                    }
                } else {
                    deviceListeners.get(jid).removeListener(feature);
                }
            }
        }
    }

    /**
     * This class implements an interface to access the service functionalities.
     */
    public class XMPPServiceInterface extends Binder {
        private final String TAG = XMPPServiceInterface.class.getName();

        /**
         * Discovers the information of a client connected to the server.
         *
         * @param jid      The jid of the client. It usually has the form "user@server".
         * @param callback The object implementing the interface that will get the information from
         *                 the client.
         */
        public void discoverDeviceInfo(String jid, DeviceInfoListener callback) throws IllegalArgumentException {
            // An empty jid or a null callback throws before any network request.
            if (TextUtils.isEmpty(jid) || callback == null) {
                throw new IllegalArgumentException();
            }
            DiscoverInfo info;
            try {
                // Blocks until the server answers. All features are reported before any identity.
                info = ServiceDiscoveryManager.getInstanceFor(XMPPTransport.getInstance().get()).discoverInfo(JidCreate.from(jid));
            } catch (Exception e) {
                Log.e(TAG, "Error in discovery");
                callback.onDeviceInfoError(e.getMessage());
                return;
            }
            for (DiscoverInfo.Feature feature : info.getFeatures()) {
                callback.onFeatureDiscovered(jid, feature.getVar());
            }
            for (DiscoverInfo.Identity identity : info.getIdentities()) {
                callback.onNameDiscovered(jid, identity.getName());
            }
        }

        /**
         * Forces the login of the user to the host.
         */
        public void forceLogin() {
            Log.d(TAG, "Force login by user. ");
            connectAndLogin();
        }

        public void sendDelegationEvent(String jid, DeviceData data, @NonNull DeviceManager.DelegateListener delegateListener) throws IllegalArgumentException {
            XMPPService.this.sendDelegationEvent(jid, data, delegateListener);
        }
    }
}
