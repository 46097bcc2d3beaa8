package com.pelvalin.integratech;

import com.pelvalin.widget.WidgetPersistency;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Runs a test in the started application. Robolectric starts the application anew for each test in the same class
 * loader, so what a process sets up once (the default EventBus, the ObjectBox store and its widget box) is undone after each test, and
 * what the test left posted on the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static IntegraTechApplication application() {
        return (IntegraTechApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void endProcess() throws Exception {
        // Runs what the test left posted, such as ButterKnife's re-enabling of clicks.
        ShadowLooper.idleMainLooper();
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        Field widgetBox = WidgetPersistency.class.getDeclaredField("widgetDescriptionsBox");
        widgetBox.setAccessible(true);
        widgetBox.set(null, null);
        if (application().boxStore != null) {
            application().boxStore.close();
        }
    }
}
