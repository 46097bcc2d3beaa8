/*
 * Holds one notification rule read from a JSON object: its ids, names, device and feature,
 * delivery channels, last trigger time, an attached value and an on/off status. The JSON
 * constructor reads each key only when it is present and, for most keys, not JSON null. Keys it
 * skips keep Java defaults (null or 0), and every channel keeps false. The channel map is keyed by
 * the nested NotificationChannel enum and starts with all three channels false. Parsing sets only
 * the listed channels to true. copy and copyWithoutToken overwrite this object from another, and
 * equals and hashCode use one shared set of fields.
 */
package com.pelvalin.integratech.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData {

    private static final String TAG = NotificationData.class.getName();
    /**
     * One pattern serves both parsing "last_notification" in the constructor and formatting in
     * getTimestampAsString, so both directions use a 24-hour clock with seconds.
     */
    private static final String TIMESTAMP_NOTIFICATION = "yyyy-MM-dd HH:mm:ss";

    private String definitionJid;
    private String definitionName;
    private int deviceId;
    private String deviceName;
    private String featureName;
    private int id;
    private String jid;
    private String notificationName;
    private String token;

    private NotificationStatus status;
    private Object value;
    private Date lastNotification;
    /**
     * The instance initializer of this anonymous TreeMap seeds every channel with false, so a
     * lookup never returns null. Keys sort in enum declaration order: SMS, EMAIL, PUSH.
     */
    private TreeMap<NotificationChannel, Boolean> channelBooleanTreeMap = new TreeMap<NotificationChannel, Boolean>() {
        {
            put(NotificationChannel.SMS, false);
            put(NotificationChannel.EMAIL, false);
            put(NotificationChannel.PUSH, false);
        }
    };

    /**
     * Uses the device's default locale. copy and copyWithoutToken hand this same formatter
     * instance to the target object.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_NOTIFICATION, Locale.getDefault());


    /**
     * Only id and token are set. Status stays null, so getSwitchChecked returns false, and all
     * channels stay false.
     */
    public NotificationData(int id, String token) {
        this.id = id;
        this.token = token;
    }

    public NotificationData(JSONObject notification) throws JSONException {

        if (notification.has("id")) {
            id = notification.getInt("id");
        }

        if (notification.has("jid")) {
            Object jidObj = notification.get("jid");
            // For a JSON null, org.json returns the JSONObject.NULL sentinel. Without this check
            // String.valueOf would store the text "null". A numeric jid is stored as its decimal
            // text.
            if (!JSONObject.NULL.equals(jidObj)) {
                jid = String.valueOf(jidObj);
            }
        }

        if (notification.has("name")) {
            Object nameObj = notification.get("name");
            if (!JSONObject.NULL.equals(nameObj)) {
                notificationName = String.valueOf(nameObj);
            }
        }

        // The string comparison skips a JSON null "definition". Any other non-object value makes
        // getJSONObject throw JSONException to the caller.
        if (notification.has("definition") && !notification.get("definition").toString().equals("null")) {
            JSONObject def = notification.getJSONObject("definition");
            if (def.has("jid")) {
                definitionJid = def.getString("jid");
            }

            if (def.has("name")) {
                definitionName = def.getString("name");
            }
        }

        if (notification.has("token")) {
            Object tokenObj = notification.get("token");
            if (!JSONObject.NULL.equals(tokenObj)) {
                token = String.valueOf(tokenObj);
            }
        }

        // isNull is true for both a missing key and JSON null, so either case leaves every channel
        // false.
        if (notification.has("transports") && !notification.isNull("transports")) {
            JSONArray transports = notification.getJSONArray("transports");
            for (int i = 0; i < transports.length(); i++) {
                // Matching is case-insensitive. For example, ["SMS", "e-mail", "fax"] sets SMS and
                // EMAIL to true, leaves PUSH false and drops "fax".
                NotificationChannel channel = NotificationChannel.parse(transports.getString(i));
                // unknown transports cannot be stored as TreeMap keys
                if (channel != null) {
                    channelBooleanTreeMap.put(channel, true);
                }
            }
        }

        if (notification.has("last_notification") && notification.get("last_notification") != null) {
            try {
                // On a ParseException the error is only logged and lastNotification stays null, so
                // getTimestampAsString returns "".
                lastNotification = simpleDateFormat.parse(notification.getString("last_notification"));
            } catch (ParseException e) {
                Log.e(TAG, "[NotificationData] " + e);
            }
        }

        if (notification.has("device_feature") && !notification.isNull("device_feature")) {
            // A non-object "device_feature" throws JSONException. Inside it, each of the three
            // keys is read only when present, and a wrongly typed value also throws.
            JSONObject deviceFeature = notification.getJSONObject("device_feature");
            if (deviceFeature.has("device_id") && deviceFeature.get("device_id") != null) {
                deviceId = deviceFeature.getInt("device_id");
            }

            if (deviceFeature.has("device_name") && deviceFeature.get("device_name") != null) {
                deviceName = deviceFeature.getString("device_name");
            }

            if (deviceFeature.has("feature") && deviceFeature.get("feature") != null) {
                featureName = deviceFeature.getString("feature");
            }
        }
    }

    /**
     * Accepts any object. getValue renders it with String.valueOf, and it takes part in equals and
     * hashCode.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Overwrites every field, including token. The channel map is copied into a new TreeMap so
     * later edits to either map stay separate. lastNotification, value and the formatter are
     * shared references.
     */
    public void copy(NotificationData notificationData) {
        this.definitionJid = notificationData.definitionJid;
        this.definitionName = notificationData.definitionName;
        this.deviceId = notificationData.deviceId;
        this.deviceName = notificationData.deviceName;
        this.featureName = notificationData.featureName;
        this.id = notificationData.id;
        this.jid = notificationData.jid;
        this.lastNotification = notificationData.lastNotification;
        this.channelBooleanTreeMap = new TreeMap<>(notificationData.channelBooleanTreeMap);
        this.notificationName = notificationData.notificationName;
        this.simpleDateFormat = notificationData.simpleDateFormat;
        this.status = notificationData.status;
        this.token = notificationData.token;
        this.value = notificationData.value;
    }

    /**
     * Same as copy, except this object keeps its own token.
     */
    public void copyWithoutToken(NotificationData notificationData) {
        this.definitionJid = notificationData.definitionJid;
        this.definitionName = notificationData.definitionName;
        this.deviceId = notificationData.deviceId;
        this.deviceName = notificationData.deviceName;
        this.featureName = notificationData.featureName;
        this.id = notificationData.id;
        this.jid = notificationData.jid;
        this.lastNotification = notificationData.lastNotification;
        this.channelBooleanTreeMap = new TreeMap<>(notificationData.channelBooleanTreeMap);
        this.notificationName = notificationData.notificationName;
        this.simpleDateFormat = notificationData.simpleDateFormat;
        this.status = notificationData.status;
        this.value = notificationData.value;
    }

    /**
     * Compares every field except lastNotification and the formatter. Two notifications that
     * differ only in their last trigger time are therefore equal. Because of instanceof, a
     * subclass instance can also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotificationData)) {
            return false;
        }

        NotificationData that = (NotificationData) o;

        if (deviceId != that.deviceId) {
            return false;
        }
        if (id != that.id) {
            return false;
        }
        if (definitionJid != null ? !definitionJid.equals(that.definitionJid) : that.definitionJid != null) {
            return false;
        }
        if (definitionName != null ? !definitionName.equals(that.definitionName) : that.definitionName != null) {
            return false;
        }
        if (deviceName != null ? !deviceName.equals(that.deviceName) : that.deviceName != null) {
            return false;
        }
        if (featureName != null ? !featureName.equals(that.featureName) : that.featureName != null) {
            return false;
        }
        if (jid != null ? !jid.equals(that.jid) : that.jid != null) {
            return false;
        }
        if (!channelBooleanTreeMap.equals(that.channelBooleanTreeMap)) {
            return false;
        }
        if (notificationName != null ? !notificationName.equals(that.notificationName) :
            that.notificationName != null) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (token != null ? !token.equals(that.token) : that.token != null) {
            return false;
        }
        return value != null ? value.equals(that.value) : that.value == null;
    }

    /**
     * Returns the live map, so changes made through it alter this object's equality and hash.
     */
    public TreeMap<NotificationChannel, Boolean> getChannelBooleanTreeMap() {
        return channelBooleanTreeMap;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public int getId() {
        return id;
    }

    public String getJid() {
        return jid;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    /**
     * A null status counts as unchecked.
     */
    public boolean getSwitchChecked() {
        return status == NotificationStatus.ACTIVE;
    }

    public String getTimestampAsString() {
        return lastNotification == null ? "" : simpleDateFormat.format(lastNotification);
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns "" for null, otherwise String.valueOf. For example, an Integer 5 gives "5".
     */
    public String getValue() {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public int hashCode() {
        int result = definitionJid != null ? definitionJid.hashCode() : 0;
        result = 31 * result + (definitionName != null ? definitionName.hashCode() : 0);
        result = 31 * result + deviceId;
        result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
        result = 31 * result + (featureName != null ? featureName.hashCode() : 0);
        result = 31 * result + id;
        result = 31 * result + (jid != null ? jid.hashCode() : 0);
        result = 31 * result + channelBooleanTreeMap.hashCode();
        result = 31 * result + (notificationName != null ? notificationName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * Stores the caller's map itself, so the caller and this object then share one map.
     */
    public void setChannelBooleanTreeMap(TreeMap<NotificationChannel, Boolean> channelBooleanTreeMap) {
        this.channelBooleanTreeMap = channelBooleanTreeMap;
    }

    public void setChecked(boolean isChecked) {
        // After any call status is ACTIVE or INACTIVE, never null.
        status = isChecked ? NotificationStatus.ACTIVE : NotificationStatus.INACTIVE;
    }

    /**
     * Declaration order also sets the key order of the channel map.
     */
    public enum NotificationChannel {
        SMS,
        EMAIL,
        PUSH;

        /**
         * Converts the entered string into the corresponding
         * <code>NotificationChannel</code>
         *
         * @param transport input for the conversion
         *
         * @return the <code>NotificationChannel</code>, <code>null</code> if none
         * is found.
         */
        @Nullable
        public static NotificationChannel parse(String transport) {
            if (TextUtils.isEmpty(transport)) {
                return null;
            }
            switch (transport.toLowerCase()) {
                case "sms":
                    return SMS;
                // Both spellings map to EMAIL, so "E-Mail" and "email" each give EMAIL.
                case "e-mail":
                case "email":
                    return EMAIL;
                case "push":
                    return PUSH;
            }

            return null;
        }
    }

    public enum NotificationStatus {
        ACTIVE,
        INACTIVE
    }
}
