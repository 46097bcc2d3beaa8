package com.pelvalin.integratech;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

import com.pelvalin.widget.storage.MyObjectBox;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.objectbox.BoxStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds process-wide singletons: the ObjectBox store and the default EventBus.
 */
public class IntegraTechApplication extends Application {
    public BoxStore boxStore;
    @Nullable
    private RefWatcher refWatcher;

    public static RefWatcher getRefWatcher(Context context) {
        IntegraTechApplication application = (IntegraTechApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Returns null in the LeakCanary analyzer process and before onCreate has run.
     */
    public BoxStore getBoxStore() {
        return boxStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        refWatcher = LeakCanary.install(this);

        // Exceptions thrown by subscribers (event handlers) are not rethrown
        EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
        // Built once per app process and kept for the process lifetime.
        boxStore = MyObjectBox.builder().androidContext(this).build();
    }
}
