/*
 * Gives the app one shared entry point for device requests: each working method packs its
 * arguments into an event object and posts it on the default EventBus, returning at once without a
 * result. Whatever subscribes to those events does the work, and outcomes are reported through the
 * listener interfaces declared at the bottom. No state is kept besides the lazily created
 * instance.
 */
package com.pelvalin.xmppservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvalin.protocol.device.DeviceData;
import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.xmppservice.eventbus.event.Delegation;
import com.pelvalin.xmppservice.eventbus.event.Device;
import com.pelvalin.xmppservice.eventbus.event.History;
import com.pelvalin.xmppservice.eventbus.event.Subscribe;
import com.pelvalin.xmppservice.eventbus.event.Unsubscribe;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DeviceManager {

    private static final String LOG_TAG = DeviceManager.class.getName();

    /**
     * Tag attached to every Subscribe and Unsubscribe event posted by this class.
     */
    private static final String TAG_DEVICE_MANAGER = "device.state.subscription.app";

    public static final String TAG_WIDGET_MANAGER = "device.state.subscription.widget";

    private static DeviceManager self;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the instance is
     * created on first use and reused afterwards.
     */
    public static synchronized DeviceManager getInstance() throws IllegalArgumentException {
        if (self == null) {
            self = new DeviceManager();
        }
        return self;
    }

    public void subscribeDeviceFeature(String jid, String node, String feature) {
        EventBus.getDefault().post(new Subscribe(DeviceManager.TAG_DEVICE_MANAGER, jid, feature, node));
    }

    public void unsubscribeFeature(String jid, String node, String feature) {
        EventBus.getDefault().post(new Unsubscribe(DeviceManager.TAG_DEVICE_MANAGER, jid, feature, node));
    }

    /**
     * Unlike unsubscribeFeature, this Unsubscribe carries only the tag and the feature, with no
     * jid or node.
     */
    public void removeFeature(@NonNull String feature) {
        EventBus.getDefault().post(new Unsubscribe(DeviceManager.TAG_DEVICE_MANAGER, feature));
    }


    /**
     * Asynchronous: the state is not returned here, the request only goes on the bus.
     */
    public void getDeviceFeatureState(String jid, String node, String feature) {
        EventBus.getDefault().post(new Device.DeviceGet(jid, feature, node));
    }

    /**
     * Not implemented; does nothing.
     */
    public void getDeviceFeatureStates(String from, List<String> attributes, String tag) throws IllegalArgumentException {
    }

    /**
     * The event receives its arguments in a different order from this parameter list: jid, uid,
     * tag, options, feature, value. options may be null.
     */
    public void setDeviceFeatureValue(String jid,String tag, String uid, String feature, String value, @Nullable Map<String, String> options) {
        EventBus.getDefault().post(new Device.DeviceSet(jid, uid, tag, options, feature, value));
    }

    /**
     * Not implemented; does nothing.
     */
    public void sendDelegationEvent(Context context, String target, DeviceData deviceData, @NonNull DelegateListener delegateListener) throws IllegalArgumentException {
    }

    public void activeDelegation(String jid, String node) {
        EventBus.getDefault().post(new Delegation(Delegation.State.ACTIVATE, jid, node));
    }

    public void deactivateDelegation(String jid) {
        EventBus.getDefault().post(new Delegation(Delegation.State.DEACTIVATE, jid));
    }

    /**
     * Gets the device history for the given feature.
     */
    public void getHistory(@NonNull String jid, @Nullable String from, @NonNull String fqan, @Nullable Date dateFrom, int limit, int depth) throws IllegalArgumentException {
        // The filter string is built from fqan, e.g. fqan "light.power" gives
        // "feature=light.power".
        EventBus.getDefault().post(new History(jid, from, fqan,
            dateFrom,
            limit,
            depth,
            "feature="+fqan
        ));
    }

    public void getHistory(@NonNull String jid, @Nullable String from, @NonNull String fqan, @NonNull HistoryIQ.Order order, @Nullable Date dateFrom, @Nullable Date dateTo, int limit, int depth, boolean desc) throws IllegalArgumentException {
        // Extended form that adds an end date, an ordering and a descending flag; null is passed
        // in the slot after the filter string.
        EventBus.getDefault().post(new History(jid, from, fqan,
            dateFrom,
            dateTo,
            limit,
            depth,
            order,
            "feature="+fqan,
            null,
            desc
        ));
    }


    //==========================================
    //              INTERFACES
    //==========================================
    public interface FeatureSubscribeListener {
        void onSuccess(String from, String node, String uuid, Date timestamp);

        void onError(String from, String node, String uuid, DeviceErrorType error, Date timestamp);
    }

    public interface FeatureHistoryListener {
        void onSuccess(String from, String uuid, List<HistoryIQ.Event> events, boolean complete);

        void onError(String from, String uuid, DeviceErrorType error, Date timestamp);
    }

    public interface DelegateListener {
        void onError(DeviceErrorType error);
        void onFinished();
    }

    public interface FeatureSet {
        void onSuccess();

        void onDeviceError(DeviceErrorType error, Date timestamp);
    }

}
