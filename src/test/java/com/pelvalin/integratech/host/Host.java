package com.pelvalin.integratech.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvalin.integratech.account.AuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The part of the device that Robolectric leaves out and the app needs to run from its launcher activity: the
 * system's account manager that binds the app's authenticator service and shows its screens, a device with Play
 * services, and the system's start of the activities and services the app asks for. robolectric.properties gives
 * its shadows to every test, but for the home's Wi-Fi network, which a test asks for.
 */
public final class Host {

    private Host() {
    }

    /**
     * A device with Play services.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * A phone at home: connected to the home's Wi-Fi network (a test that signs in by the domain alone gives it).
     */
    @Implements(ConnectivityManager.class)
    public static class HomeNetwork extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected NetworkInfo getNetworkInfo(int networkType) {
            return networkType != ConnectivityManager.TYPE_WIFI ? super.getNetworkInfo(networkType)
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                    0, true, NetworkInfo.State.CONNECTED);
        }
    }

    /**
     * The phone's address on the home's Wi-Fi network: this machine's loopback address, where the stand-ins
     * announce the server (stubs/start.sh).
     */
    @Implements(WifiManager.class)
    public static class HomeWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected WifiInfo getConnectionInfo() {
            WifiInfo info = ShadowWifiInfo.newInstance();
            Shadows.shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
            return info;
        }
    }

    /**
     * The account manager of the system: adding an account and asking for a token go to the authenticator that the
     * app's manifest declares, and its screen is started from the calling activity.
     */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {

        @Implementation
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                                                          String[] requiredFeatures, Bundle options,
                                                          Activity activity, AccountManagerCallback<Bundle> callback,
                                                          Handler handler) {
            // As the system does, the options name the calling package: the app's, unless they name another caller
            // (the system's own Add account screen, which a test stands for).
            Bundle named = new Bundle();
            named.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
            if (options != null) {
                named.putAll(options);
            }
            return ask(new Result(activity, callback, handler), (authenticator, result) -> authenticator.addAccount(
                    result, accountType, authTokenType, requiredFeatures, named));
        }

        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                            Activity activity,
                                                            AccountManagerCallback<Bundle> callback,
                                                            Handler handler) {
            return ask(new Result(activity, callback, handler), (authenticator, result) -> authenticator.getAuthToken(
                    result, account, authTokenType, options == null ? new Bundle() : options));
        }

        /**
         * The authenticator is asked first; the account goes when it allows it.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> removeAccount(Account account, Activity activity,
                                                             AccountManagerCallback<Bundle> callback, Handler handler) {
            Result result = new Result(activity, callback, handler) {
                @Override
                public void onResult(Bundle value) {
                    if (value != null && value.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                        value.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removeAccountExplicitly(account));
                    }
                    super.onResult(value);
                }
            };
            return ask(result, (authenticator, response) -> authenticator.getAccountRemovalAllowed(response, account));
        }

        /**
         * The system keeps user data as text: a value of another type is kept as null, as Bundle.getString gives it.
         */
        @Implementation
        protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
            Bundle strings = new Bundle();
            if (userdata != null) {
                for (String key : userdata.keySet()) {
                    Object value = userdata.get(key);
                    if (value instanceof String) {
                        strings.putString(key, (String) value);
                    }
                }
            }
            return super.addAccountExplicitly(account, password, strings);
        }

        /**
         * An app sees the accounts of the types that its own authenticators declare, which are all the types here.
         */
        @Implementation
        protected Account[] getAccountsByTypeForPackage(String type, String packageName) {
            return getAccountsByType(type);
        }

        /**
         * A request to the app's authenticator, answered through the result.
         */
        private interface Request {
            void send(IAccountAuthenticator authenticator, Result result) throws Exception;
        }

        private static Result ask(Result result, Request request) {
            try {
                request.send(authenticator(), result);
            } catch (Exception e) {
                result.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
            }
            return result;
        }

        private static IAccountAuthenticator authenticator() {
            Application app = RuntimeEnvironment.getApplication();
            Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
            Service service = Robolectric.buildService(AuthenticatorService.class).create().get();
            return IAccountAuthenticator.Stub.asInterface(
                    service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        }
    }

    /**
     * The answer of an authenticator, handed to the caller as the future and callback of the account manager.
     */
    private static class Result extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle bundle;
        private String error;

        Result(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        @Override
        public void onResult(Bundle value) {
            Intent intent = value == null ? null : value.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
                return;
            }
            bundle = value;
            finish();
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            error = code + " " + message;
            finish();
        }

        private void finish() {
            done.countDown();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            return getResult(0, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                if (unit != null && !done.await(timeout, unit)) {
                    throw new OperationCanceledException();
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error != null) {
                throw new AuthenticatorException(error);
            }
            return bundle;
        }
    }

    /**
     * Runs the main looper, and starts what the app asked the system to start, until the condition holds.
     *
     * @return whether it held within the time
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent service = app.getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            // The device's clock goes on as the waiting does, so what the app posted for later comes due.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /**
     * A service is created once in the app's process; each start after that reaches the running one.
     */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (services.isEmpty() || services.values().iterator().next().get().getApplication() != app) {
            services.clear();
        }
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Stops the services that the app started, as the system does when the app's process ends.
     */
    public static void stopServices() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            Service instance = service.get();
            service.destroy();
            awaitWork(instance);
        }
        services.clear();
    }

    /**
     * What a stopped service left on its own executors ends before its process does.
     */
    private static void awaitWork(Service service) throws Exception {
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (ExecutorService.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    ExecutorService executor = (ExecutorService) field.get(service);
                    executor.shutdown();
                    executor.awaitTermination(10, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Another app of the device, whose activity (a class name in its package) handles the intent.
     */
    public static void installApp(String activity, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = activity.substring(0, activity.lastIndexOf('.'));
        app.activityInfo.name = activity;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * The activity that the app last asked to start, started by the system.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity(Class<T> type) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("not started: " + type.getName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
