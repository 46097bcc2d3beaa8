package com.pelvalin.integratech;

import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.security.SSLContextManager;
import com.pelvalin.widget.WidgetPersistency;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Runs a test in the started application. Robolectric starts the application anew for each test in the same class
 * loader, so what a process sets up once (the default EventBus, the local broadcasts, the domain resolver, the
 * ObjectBox store and its widget box, Glide) is undone after each test, and what the test left posted on the main
 * looper runs.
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
     * The threads of an earlier class's session may still post after it ended, and so make a default bus again while
     * a test of another sandbox runs; a new process has none.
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

    @After
    public void endProcess() throws Exception {
        // Runs what the test left posted, such as ButterKnife's re-enabling of clicks.
        ShadowLooper.idleMainLooper();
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
        Field defaultBus = defaultBus();
        // What the session's threads still post as the process ends makes a default bus again; the next
        // application may only install its own on none, so the bus is cleared last, until it stays so for a while.
        for (int i = 0; i < 20 && (i < 3 || defaultBus.get(null) != null); i++) {
            defaultBus.set(null, null);
            Thread.sleep(100);
        }
        defaultBus.set(null, null);
    }
}
