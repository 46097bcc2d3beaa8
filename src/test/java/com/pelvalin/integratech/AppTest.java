package com.pelvalin.integratech;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.pelvalin.integratech.host.Host;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.security.SSLContextManager;
import com.pelvalin.widget.WidgetPersistency;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a test in the started application. Robolectric starts the application anew for each test in the same class
 * loader, so what a process sets up once (the default EventBus, the local broadcasts, the domain resolver, the
 * ObjectBox store and its widget box, Glide) is undone after each test, and what the test left posted on the main
 * looper runs. As the system does when a process ends, what the test started ends with it: its activities, its
 * services and every XMPP connection that the app or the test opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static IntegraTechApplication application() {
        return (IntegraTechApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * A seeded user's XMPP configuration against prosody on this machine (stubs/xmpp/start.sh), with the app's TLS.
     */
    protected static XMPPTCPConnectionConfiguration xmppConfiguration(String user, String password) throws Exception {
        SSLContextManager tls = SSLContextManager.getInstance(application());
        return XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("home.test")
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(5222)
                .setUsernameAndPassword(user, password)
                .setCustomSSLContext(tls.getSSLContext())
                .setHostnameVerifier(tls.getHostnameVerifier())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
    }

    /**
     * A class whose test failed before its end may leave a default bus; a new process has none.
     */
    @BeforeClass
    public static void startProcess() throws Exception {
        defaultBus().set(null, null);
    }

    private static Field defaultBus() throws NoSuchFieldException {
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        return defaultBus;
    }

    /**
     * The XMPP connections opened in the test's process, by the app or by the test.
     */
    private final List<XMPPTCPConnection> connections = new CopyOnWriteArrayList<>();
    private final ConnectionCreationListener opened = connection -> connections.add((XMPPTCPConnection) connection);

    @Before
    public void watchConnections() {
        XMPPConnectionRegistry.addConnectionCreationListener(opened);
    }

    /**
     * Takes the activity through the rest of its lifecycle to destroyed, as the system does.
     */
    protected static void destroy(Activity activity) {
        ReflectionHelpers.<ActivityController<?>>getField(Shadows.shadowOf(activity), "controller").close();
    }

    @After
    public void endProcess() throws Exception {
        // Runs what the test left posted, such as ButterKnife's re-enabling of clicks.
        ShadowLooper.idleMainLooper();
        // The activities not yet destroyed are, through their lifecycle, so that their onDestroy ends their work
        // (each leaves the activity thread's records as it is destroyed, so they are walked in a copy).
        for (Object record : new ArrayList<>(ReflectionHelpers.<Map<?, ?>>getField(
                RuntimeEnvironment.getActivityThread(), "mActivities").values())) {
            destroy(ReflectionHelpers.getField(record, "activity"));
        }
        Host.stopServices();
        // No connection stays open or reconnects, and no answer that one waited for times out later.
        XMPPConnectionRegistry.removeConnectionCreationListener(opened);
        for (XMPPTCPConnection connection : connections) {
            ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            connection.instantShutdown();
            Map<?, ?> waiting = ReflectionHelpers.getField(connection, "asyncRecvListeners");
            synchronized (waiting) {
                waiting.clear();
            }
        }
        // Each process looks for its server anew.
        Field resolver = DomainResolver.class.getDeclaredField("instance");
        resolver.setAccessible(true);
        resolver.set(null, null);
        // The local broadcasts reach the receivers of this application alone.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        Field widgetBox = WidgetPersistency.class.getDeclaredField("widgetDescriptionsBox");
        widgetBox.setAccessible(true);
        widgetBox.set(null, null);
        if (application().boxStore != null) {
            application().boxStore.close();
        }
        // A picture that the test left loading posts its result to a main looper that is then emptied, and the
        // engine would hold every later load of that picture to it.
        Glide.tearDown();
        // LeakCanary is installed once a process.
        LeakCanaryInternals.installedRefWatcher = null;
        // The next application installs its own.
        defaultBus().set(null, null);
    }
}
