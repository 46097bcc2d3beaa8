/*
 * Wraps a Bundle with the display state a bundle view needs: each member device becomes a
 * DeviceData keyed by jid, and each of its supported features becomes a FeatureData, sorted by
 * index or label. The ICON property drives the labels. FeatureData.setValue and setTimestamp write
 * shared slots of the enclosing BundleData's iconViewLabelArray and then rebuild the icon and map
 * label strings, so one feature update can change the whole bundle's text. Static helpers map a
 * feature's short name, the part after its last colon, to a unit suffix, a view type, and scaling
 * and subscription flags.
 */
package com.pelvalin.integratech.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.rest.Device;
import com.pelvalin.integratech.view.bundleview.ViewType;
import com.pelvalin.logger.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DeviceData and FeatureData are non-static inner classes, so each is bound to its enclosing
 * BundleData and writes that instance's label fields directly.
 */
public class BundleData extends Bundle {

    /**
     * Joins view type names in addNewType, so adding BISTABLE then SEEKBAR gives
     * "BISTABLE_SEEKBAR".
     */
    public static final String SEPARATOR_FEATURE_VIEW_TYPE = "_";
    /**
     * Literal " - " in the bundle name is turned into a line break for the icon label, so "Hall -
     * Sensor" shows on two lines.
     */
    private static final Pattern ICON_LABEL_WRAPPER = Pattern.compile(" - ", Pattern.LITERAL);
    /**
     * Greedy, so it strips everything up to and including the last colon: "a:b:dim" becomes "dim".
     */
    private static final Pattern REPLACE_FEATURE_NAME = Pattern.compile(".*\\:");
    private static final String TAG = BundleData.class.getName();
    private int adapterPosition;
    @Nullable
    private String bundleViewType;
    /**
     * Three label slots, each ending in " \n" when filled. Slot 0 is the name header set in the
     * constructor, slot 1 holds the value lines written by setValue, and slot 2 holds the
     * timestamp lines written by setTimestamp.
     */
    private String[] iconViewLabelArray = new String[3];
    /**
     * Built from all three slots, with the final " \n" removed by setIconViewLabelString.
     */
    private String iconViewLabelString;
    /**
     * Built from slots 1 and 2 only, so it has no name and stays null until a value or timestamp
     * produces text.
     */
    private String mapViewLabelString;
    private IconPaths iconPaths;
    private ImageView mapIconImageView;
    private TextView textMapView;
    /**
     * Keyed by device jid; if two members share a jid, the later one replaces the earlier.
     */
    private Map<String, DeviceData> membersData = new HashMap<>();
    /**
     * Total number of feature names over all suffix lists of the ICON property. It is part of
     * equals and hashCode.
     */
    private int suffixSize;
    private boolean minimized;
    private String iconViewTimeStamp;
    private BundleCacheState state;

    /**
     * Properties and members are copied by super(bundle) first; the DeviceData, and through it
     * each FeatureData, reads those properties while being built. A null member list leaves
     * membersData empty.
     */
    public BundleData(Bundle bundle) {
        super(bundle);
        if (members != null) {
            for (Device device : members) {
                membersData.put(device.getJid(), new DeviceData(device));
            }
        }

        Bundle.BundleProperty property = bundle.getProperties().get(PropertyType.ICON);

        if (property != null) {
            // Example: suffix lists holding 2 and 3 features give a suffixSize of 5.
            for (int i = 0; i < property.getSuffixList().size(); i++) {
                suffixSize += property.getSuffixList().get(i).getFeatureList().size();
            }
        }
        // "Hall - Sensor" becomes "Hall\nSensor \n". setIconViewLabelString then trims the last
        // two characters, giving "Hall\nSensor". Slots 1 and 2 are still null here, so the map
        // label is left unset.
        iconViewLabelArray[0] = new StringBuilder(ICON_LABEL_WRAPPER.matcher(getName()).replaceAll(Matcher.quoteReplacement("\n")))
                .append(" \n").toString();
        setIconViewLabelString();
    }

    /**
     * Only this constructor sets iconPaths. With the one-argument form it stays null until
     * setIconPath is called.
     */
    public BundleData(Bundle bundle, String iconPath) {
        this(bundle);
        iconPaths = new IconPaths(iconPath, getProperties());
    }

    /**
     * Unit text appended to a displayed value, chosen by short feature name. Unknown names get an
     * empty suffix, so their value shows bare.
     */
    public static String getFeatureSuffix(String name) {
        switch (name) {
            case "lux":
                return DeviceData.FeatureData.SYMBOL_LUX;
            case "power":
                return DeviceData.FeatureData.SYMBOL_POWER;
            case "energy":
                return DeviceData.FeatureData.SYMBOL_ENERGY;
            case "pressure":
                return DeviceData.FeatureData.SYMBOL_PASCAL;
            case "humidity":
            case "battery":
            case "demand-dim":
            case "dim":
            case "dim-step":
            case "fan":
                return DeviceData.FeatureData.SYMBOL_PERCENT;
            case "current":
                return DeviceData.FeatureData.SYMBOL_CURRENT;
            case "voltage":
                return DeviceData.FeatureData.SYMBOL_VOLTAGE;
            case "temperature":
            case "demand-temperature":
                return DeviceData.FeatureData.SYMBOL_CELSIUS;
            case "speed":
                return DeviceData.FeatureData.SYMBOL_SPEED;
            default:
                return "";
        }
    }

    /**
     * DeviceData drops features for which this returns false, so history and scheduler never get a
     * FeatureData.
     */
    public static boolean isFeatureSupported(String name) {
        switch (name) {
            case "history":
            case "scheduler":
                return false;
            default:
                return true;
        }
    }

    /**
     * Features that get true are stored multiplied by 100 in setValue and divided by 100 in
     * setEditValue.
     */
    public static boolean isNeedToScaling(String featureName) {
        switch (featureName) {
            case "battery":
            case "humidity":
            case "demand-dim":
            case "dim":
            case "dim-step":
            case "dim-control":
            case "fan":
                return true;
            default:
                return false;
        }
    }

    /**
     * Evaluated once per FeatureData and kept in isSubscribable; the names listed here get false.
     */
    public static boolean isSubscribableFeature(String name) {
        switch (name) {
            case "dim-step":
            case "zoom":
            case "microphone":
            case "camera":
            case "velocity":
            case "tag":
                return false;
            default:
                return true;
        }
    }

    /**
     * "45" becomes "0.45". A non-numeric string is logged and returned unchanged.
     */
    public static String scaleValueDown(String value) {
        try {
            return String.valueOf(Float.parseFloat(value) / 100f);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Number Format exception. Message: " + e.getMessage());
            return value;
        }
    }

    /**
     * The int cast truncates toward zero rather than rounding: "0.456" becomes 45.6 and then "45".
     * Non-numeric input is logged and returned as is.
     */
    public static String scaleValueUp(String value) {
        try {
            return String.valueOf((int) (Float.parseFloat(value) * 100f));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Number Format exception. Message: " + e.getMessage());
            return value;
        }
    }

    @Nullable
    private static ViewType calcViewType(String name) {
        switch (name) {
            case "switch":
            case "enable":
            case "open-close":
                return ViewType.BISTABLE;
            case "demand-dim":
            case "dim-step":
            case "fan":
                return ViewType.SEEKBAR;
            case "demand-temperature":
                return ViewType.SETTER;
            case "history":
            case "scheduler":
                return null;
            case "reset":
            case "trigger":
                return ViewType.BUTTON;
            case "color":
                return ViewType.COLOR;
            case "arm":
                return ViewType.DIALOG;
            case "microphone":
                return ViewType.MICROPHONE;
            case "camera":
                return ViewType.CAMERA;
            default:
                return ViewType.SIMPLE;
        }
    }

    /**
     * Walks both entry sets in step and compares entries pairwise. Equal contents are reported
     * equal only when both maps iterate in the same order, and a size mismatch returns false
     * before the walk starts.
     */
    private static <K, V> boolean isSameDeviceDataMap(@Nullable Map<K, V> m, @Nullable Map<K, V> n) {
        if (m == null && n == null) {
            return true;
        } else if (m == null || n == null) {
            return false;
        } else {
            if (m.size() != n.size()) {
                return false;
            }

            Iterator<Map.Entry<K, V>> i = m.entrySet().iterator();

            Iterator<Map.Entry<K, V>> j = n.entrySet().iterator();

            while (i.hasNext()) {
                Object obMap = i.next();
                if (!(obMap instanceof Map.Entry)) {
                    return false;
                } else {
                    Map.Entry<K, V> entryI = (Map.Entry) obMap;
                    Map.Entry<K, V> entryJ = j.next();
                    if (!entryI.getKey().equals(entryJ.getKey())) {
                        return false;
                    }
                    if (!entryI.getValue().equals(entryJ.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Each call appends, so a repeated type appears twice. clearBundleViewType resets the string
     * so the next call starts it fresh.
     */
    public void addNewType(@NonNull ViewType viewType) {

        if (TextUtils.isEmpty(bundleViewType)) {
            bundleViewType = viewType.name();
        } else {
            bundleViewType += SEPARATOR_FEATURE_VIEW_TYPE + viewType.name();
        }
    }

    public void clearBundleViewType() {
        bundleViewType = null;
    }

    /**
     * Needs Bundle equality first, then compares suffixSize, id, iconPaths (null only equals null)
     * and the member maps entry by entry.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleData)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        BundleData that = (BundleData) o;

        return suffixSize == that.suffixSize && id == that.id &&
                (iconPaths != null ? iconPaths.equals(that.iconPaths) : that.iconPaths == null) &&
                isSameDeviceDataMap(membersData, that.membersData);

    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    /**
     * Requires iconPaths to have been set by the two-argument constructor or by setIconPath.
     */
    public String getBundleIconPath() {
        return iconPaths.getCardViewPath();
    }

    public IconPaths getIconPaths() {
        return iconPaths;
    }

    /**
     * Returns the connected or not-connected icon according to isConnected, or null when no
     * IconPaths has been set.
     */
    @Nullable
    public String getIconViewIconPath() {
        if (iconPaths == null) {
            return null;
        }
        return isConnected() ? iconPaths.getIconViewPath() : iconPaths.getNotConnectedIconViewPath();
    }

    public String getIconViewLabelString() {
        return iconViewLabelString;
    }

    public String getIconViewTimeStamp() {
        return iconViewTimeStamp;
    }

    public ImageView getMapIconImageView() {
        return mapIconImageView;
    }

    public String getMapViewLabelString() {
        return mapViewLabelString;
    }

    public Map<String, DeviceData> getMembersData() {
        return membersData;
    }

    public BundleCacheState getState() {
        return state;
    }

    public TextView getTextMapView() {
        return textMapView;
    }

    @Nullable
    public String getViewType() {
        return bundleViewType;
    }

    /**
     * Leaves out id, which equals checks, so objects that are equal still get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = iconPaths != null ? iconPaths.hashCode() : 0;

        // DeviceData.hashCode hashes only its feature list, so this depends on the features each
        // member holds.
        result = 31 * result + membersData.hashCode();
        result = 31 * result + suffixSize;

        return result;
    }

    /**
     * True only when every feature of every member is CONNECTED. A bundle with no members, or
     * whose members have no features, counts as connected.
     */
    public boolean isConnected() {
        Collection<DeviceData> membersDataCollection = membersData.values();
        for (DeviceData memberData : membersDataCollection) {
            for (DeviceData.FeatureData featureData : memberData.getFeaturesData()) {
                if (featureData.getState() != FeatureState.CONNECTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    /**
     * Replaces any earlier IconPaths. When needShowConnect is true, every feature of every member
     * is handed to IconPaths.setIconViewPath, in map iteration order.
     */
    public void setIconPath(String path, boolean needShowConnect) {
        iconPaths = new IconPaths(path, getProperties());

        if (needShowConnect) {
            Collection<DeviceData> membersDataCollection = membersData.values();
            for (DeviceData memberData : membersDataCollection) {
                for (DeviceData.FeatureData featureData : memberData.getFeaturesData()) {
                    iconPaths.setIconViewPath(this, featureData);
                }
            }
        }
    }

    public void setMapIconImageView(ImageView mapIconImageView) {
        this.mapIconImageView = mapIconImageView;
    }

    public void setMembersData(Map<String, DeviceData> membersData) {
        // Copies the map, so later changes to the caller's map do not reach this bundle.
        this.membersData = new HashMap<>(membersData);
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public void setState(BundleCacheState state) {
        this.state = state;
    }

    public void setTextMapView(TextView textMapView) {
        this.textMapView = textMapView;
    }

    int getSuffixSize() {
        return suffixSize;
    }

    /**
     * Called after every slot change. Slot 0 goes only into the icon label, while slots 1 and 2 go
     * into both labels. A result of two characters or fewer leaves the previous label in place.
     */
    private void setIconViewLabelString() {
        final StringBuilder iconViewLabelBuilder = new StringBuilder(iconViewLabelArray[0]);
        final StringBuilder mapViewLabelBuilder = new StringBuilder();

        // Starts at 1 because slot 0 is already in the icon builder and must stay out of the map
        // label.
        for (int i = 1; i < iconViewLabelArray.length; i++) {

            final String value = iconViewLabelArray[i];

            if (!TextUtils.isEmpty(value)) {
                iconViewLabelBuilder.append(value);
                mapViewLabelBuilder.append(value);
            }
        }
        // Drop the trailing " \n" separator.
        final String iconViewString = iconViewLabelBuilder.toString();
        if (iconViewString.length() > 2) {
            iconViewLabelString = iconViewString.substring(0, iconViewString.length() - 2);
        }
        final String mapViewString = mapViewLabelBuilder.toString();
        if (mapViewString.length() > 2) {
            mapViewLabelString = mapViewString.substring(0, mapViewString.length() - 2);
        }

    }

    public enum BundleCacheState {
        REMOVE,
        ADD,
        CACHED

    }

    /**
     * Extends the REST Device with a sorted list of the features this app supports. getBundle
     * returns the owning BundleData.
     */
    public class DeviceData extends Device {
        /**
         * If both features have index 0, they are ordered by label; otherwise by index difference.
         * So index 0 sorts before 2, and two index-0 features "B" and "A" sort as "A", "B".
         */
        private Comparator<? super FeatureData> featureDataComparator = new Comparator<FeatureData>() {

            @Override
            public int compare(FeatureData o1, FeatureData o2) {
                if (o1.getIndex() == 0 && o2.getIndex() == 0) {
                    return o1.getLabel().compareTo(o2.getLabel());
                } else {
                    return o1.getIndex() - o2.getIndex();
                }

            }

        };
        private ArrayList<FeatureData> featuresData = new ArrayList<>();

        /**
         * Features come from the Device copy made by super(device). Each is filtered by its short
         * name, so "x:history" is dropped.
         */
        public DeviceData(Device device) {
            super(device);
            for (Feature feature : features) {
                if (isFeatureSupported(REPLACE_FEATURE_NAME.matcher(feature.getName()).replaceAll(""))) {
                    featuresData.add(new FeatureData(feature));
                }
            }

            // The feature order is fixed here, and DeviceData.equals relies on it when it compares
            // the lists element by element.
            Collections.sort(featuresData, featureDataComparator);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceData)) {
                return false;
            }

            if (!super.equals(o)) {
                return false;
            }

            DeviceData that = (DeviceData) o;

            // Compares features pairwise with FeatureData.equals, which ignores value and state,
            // so a value update does not make two DeviceData unequal.
            return name.equals(that.name) && id == that.id && Arrays.equals(featuresData.toArray(), that.featuresData.toArray());
        }

        public BundleData getBundle() {
            return BundleData.this;
        }

        /**
         * Matches the full original feature name, for example "a:b:dim", not the short name.
         */
        @Nullable
        public FeatureData getFeatureByName(String name) {
            for (FeatureData featureData : featuresData) {
                if (featureData.fullname.equals(name)) {
                    return featureData;
                }
            }
            return null;
        }

        public ArrayList<FeatureData> getFeaturesData() {
            return featuresData;
        }

        @Override
        public int hashCode() {
            return featuresData.hashCode();
        }

        /**
         * Matches namespace plus ":" plus short name. For "a:b:dim" that rebuilds the full name;
         * for a name with no colon, such as "dim", the key would be "dim:dim".
         */
        boolean containsKey(String name) {
            final Iterator<FeatureData> iterator = featuresData.iterator();
            FeatureData data;
            while (iterator.hasNext()) {
                data = iterator.next();
                if ((data.getNamespace() + ":" + data.getName()).equals(name)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Holds one feature's live value, timestamp, edit state, errors and passcode. Its setters
         * update the enclosing BundleData's shared label slots.
         */
        public class FeatureData extends Feature {

            public static final String SYMBOL_CELSIUS = " \u2103";
            public static final String SYMBOL_CURRENT = " A";
            public static final String SYMBOL_ENERGY = " kWh";
            public static final String SYMBOL_LUX = " lux";
            public static final String SYMBOL_PERCENT = "%";
            public static final String SYMBOL_PASCAL = " Pa";
            public static final String SYMBOL_PRESSURE = " mbar";
            public static final String SYMBOL_SPEED = " m/s";
            public static final String SYMBOL_POWER = " W";
            public static final String SYMBOL_VOLTAGE = " V";
            public static final String VALUE_DEFAULT = "N/A";
            /**
             * Pattern used when the timestamp falls on the current calendar day.
             */
            private static final String TIMESTAMP_TODAY_HERMESS_WIDGET = "HH:mm:ss";
            /**
             * Pattern used for any other day, not only the previous one.
             */
            private static final String TIMESTAMP_YESTERDAY_HERMESS_WIDGET = "yyyy.MM.dd";
            private static final String VALUE_DEFAULT_TIMESTAMP = "";
            public static final String TIMESTAMP_LONG_HERMESS_WIDGET = "HH:mm:ss / yyyy.MM.dd";
            /**
             * Posted with a delay by setPasscode; when it runs, the passcode is cleared.
             */
            private final Runnable autoRemoveData = new Runnable() {
                @Override
                public void run() {
                    passcode = null;
                }
            };
            private final String TAG = FeatureData.class.getName();
            private final String namespace;
            private final boolean isGettable;
            private final String valueSuffix;
            private final String fullname;
            private final boolean isSubscribable, isNeedScaling;
            /**
             * Deduplicates error texts. errorBuilder holds the same texts, newline-joined in the
             * order they were first added.
             */
            private final TreeSet<String> errorSet = new TreeSet<>();
            private boolean selectedForExport;
            private Map<String, String> attributes;
            @Nullable
            private Date timestamp;
            /**
             * Until a non-empty value arrives, the icon label shows "N/A" without a unit suffix.
             */
            private String value = VALUE_DEFAULT;
            @NonNull
            private String timestampShort = VALUE_DEFAULT_TIMESTAMP;
            /**
             * Position of this feature in the flattened ICON suffix lists of all devices, or -1
             * when it is not listed.
             */
            private int suffixIndex = -1;
            private ViewType viewType;
            private FeatureState state;
            private FeatureState oldState;
            private boolean isEditing;
            private Map<String, String> editAttributes;
            private String editValue;
            @Nullable
            private String oldValue;
            private float numericEditValue;
            private Handler autoRemoveDataHandler;
            @Nullable
            private String passcode;
            private String positiveValue;
            private String negativeValue;
            private String positiveCommandValue;
            private String negativeCommandValue;
            @Nullable
            private Drawable errorIcon;
            private StringBuilder errorBuilder = new StringBuilder("");
            private long eventTime;
            @Nullable
            private String featureEid;
            private boolean showErrorLayout;
            private int microphoneVolume;

            /**
             * The superclass gets the short name. Example: "sensor:temperature" gives name
             * "temperature", namespace "sensor" and the Celsius suffix.
             */
            public FeatureData(Feature feature) {
                super(feature, REPLACE_FEATURE_NAME.matcher(feature.getName()).replaceAll(""));

                this.fullname = feature.getName();

                // Removes ":" runs followed by the short name; a full name without a colon is left
                // whole as the namespace.
                this.namespace = fullname.replaceAll("\\:+(" + name + ")", "");
                this.valueSuffix = getFeatureSuffix(name);

                // getDevice().getBundle() is the BundleData under construction, whose properties
                // were already copied by its Bundle constructor.
                Bundle.BundleProperty property = getDevice().getBundle().getProperties().get(PropertyType.ICON);

                if (property != null) {

                    suffixIndex = -1;

                    int size = 0;

                    // Finds the device's own suffix list and offsets the index by the sizes of the
                    // lists before it. Example: device lists [a,b] then this device's [c,d,e];
                    // feature d gives 1 + 2 = 3. The loop stops once the index is found.
                    for (int i = 0; i < property.getSuffixList().size() && suffixIndex == -1; i++) {

                        if (property.getSuffixList().get(i).getId() == getDevice().getId()) {

                            suffixIndex = property.getSuffixList().get(i).getFeatureList().indexOf(fullname);
                        }

                        if (suffixIndex != -1) {
                            suffixIndex += size;
                        }

                        size += property.getSuffixList().get(i).getFeatureList().size();
                    }

                }

                attributes = new TreeMap<>();
                editAttributes = new TreeMap<>();

                // DeviceData filters out the only names that map to null, so features built there
                // always get a non-null view type, which hashCode needs.
                viewType = calcViewType(name);
                state = FeatureState.INIT;

                isGettable = isGettableFeature();

                isSubscribable = isSubscribableFeature(name);

                isNeedScaling = isNeedToScaling(name);
            }

            /**
             * errorSet is final and never null; when it is empty, both collections are already
             * clear and the method returns early.
             */
            public void clearErrorMessages() {
                if (errorSet == null || errorSet.isEmpty()) {
                    return;
                }

                errorSet.clear();
                errorBuilder.replace(0, errorBuilder.length(), "");
            }

            /**
             * Identity only: value, state, timestamp and errors are not compared.
             */
            @Override
            public boolean equals(Object o) {
                if (!(o instanceof FeatureData)) {
                    return false;
                }

                FeatureData that = (FeatureData) o;

                return !(suffixIndex != that.suffixIndex ||
                        !namespace.equals(that.namespace) ||
                        !valueSuffix.equals(that.valueSuffix) ||
                        !name.equals(that.name) ||
                        !label.equals(that.label) ||
                        !(viewType == that.viewType));

            }

            public Map<String, String> getAttributes() {
                return attributes;
            }

            public void setAttributes(Map<String, String> attributes) {
                // Copied into a TreeMap, so later changes to the caller's map do not show here and
                // keys iterate in sorted order.
                this.attributes = new TreeMap<>(attributes);
            }

            public DeviceData getDevice() {
                return DeviceData.this;
            }

            public Map<String, String> getEditAttributes() {
                return editAttributes;
            }

            public void setEditAttributes(Map<String, String> editAttributes) {
                this.editAttributes = new TreeMap<>(editAttributes);
            }

            public String getEditValue() {
                return editValue;
            }

            /**
             * A null or empty value throws IllegalArgumentException. A scaled feature stores "45"
             * as "0.45".
             */
            public void setEditValue(String editValue) throws IllegalArgumentException {
                if (!TextUtils.isEmpty(editValue)) {
                    if (isNeedScaling) {
                        this.editValue = scaleValueDown(editValue);
                    } else {
                        this.editValue = editValue;
                    }
                } else {
                    throw new IllegalArgumentException();
                }

            }

            public String getErrorBuilder() {
                return errorBuilder.toString();
            }

            public
            @Nullable
            Drawable getErrorIcon() {
                return errorIcon;
            }

            public void setErrorIcon(@Nullable Drawable errorIcon) {
                this.errorIcon = errorIcon;
            }

            public TreeSet<String> getErrorSet() {
                return errorSet;
            }

            /**
             * A repeated error is ignored, and a newline goes only between errors, never before
             * the first one.
             */
            public void appendError(String error) {
                if (errorSet.add(error)) {
                    if (errorBuilder.length() > 0) {
                        errorBuilder.append("\n");
                    }
                    errorBuilder.append(error);
                }
            }

            public long getEventTime() {
                return eventTime;
            }

            public void setEventTime(long eventTime) {
                this.eventTime = eventTime;
            }

            @Nullable
            public String getFeatureEid() {
                return featureEid;
            }

            public void setFeatureEid(@Nullable String featureEid) {
                this.featureEid = featureEid;
            }

            /**
             * Returns the bundle-wide timestamp text shared by all features, not one for this
             * feature alone.
             */
            public String getIconViewTimestamp() {
                return iconViewTimeStamp;
            }

            public int getMicrophoneVolume() {
                return microphoneVolume;
            }

            public void setMicrophoneVolume(int microphoneVolume) {
                this.microphoneVolume = microphoneVolume;
            }

            public String getNamespace() {
                return namespace;
            }

            /**
             * Loads the labels and commands on first use. For names setFeatureValues does not
             * handle, the value stays null and every call tries again.
             */
            public String getNegativeCommandValue(Context context) {
                if (TextUtils.isEmpty(negativeCommandValue)) {
                    setFeatureValues(context);
                }
                return negativeCommandValue;
            }

            /**
             * Same lazy load as the command getter; reset gets a label but no command values.
             */
            public String getNegativeValue(Context context) {
                if (TextUtils.isEmpty(negativeValue)) {
                    setFeatureValues(context);
                }
                return negativeValue;
            }

            public float getNumericEditValue() {
                return numericEditValue;
            }

            public void setNumericEditValue(float numericEditValue) throws IllegalArgumentException {
                this.numericEditValue = numericEditValue;
            }

            public FeatureState getOldState() {
                return oldState;
            }

            public void setOldState(FeatureState oldState) {
                this.oldState = oldState;
            }

            @Nullable
            public String getOldValue() {
                return oldValue;
            }

            public void setOldValue(@Nullable String oldValue) {
                this.oldValue = oldValue;
            }


            @Nullable
            public String getPasscode() {
                return passcode;
            }

            /**
             * The passcode is cleared by autoRemoveData after the delay from resources. A thread
             * without a Looper uses the main Looper, so the delayed clear still runs.
             */
            public void setPasscode(Context context, String passcode) {
                this.passcode = passcode;

                Looper looper = Looper.myLooper();

                if (looper == null) {
                    looper = Looper.getMainLooper();
                }

                if (autoRemoveDataHandler != null) {
                    autoRemoveDataHandler.removeCallbacks(autoRemoveData);
                }
                autoRemoveDataHandler = new Handler(looper);
                autoRemoveDataHandler.removeCallbacks(autoRemoveData);
                autoRemoveDataHandler.postDelayed(autoRemoveData, context.getResources().getInteger(R.integer.delay_auto_delete_data));
            }

            /**
             * Loads when positiveValue is empty rather than the command value, so for reset, whose
             * label is set, this returns null.
             */
            public String getPositiveCommandValue(Context context) {
                if (TextUtils.isEmpty(positiveValue)) {
                    setFeatureValues(context);
                }
                return positiveCommandValue;
            }

            public String getPositiveValue(Context context) {
                if (TextUtils.isEmpty(positiveValue)) {
                    setFeatureValues(context);
                }
                return positiveValue;
            }

            public FeatureState getState() {
                return state;
            }

            public void setState(FeatureState state) {
                this.state = state;
            }

            public int getSuffixIndex() {
                return suffixIndex;
            }

            @Nullable
            public Date getTimestamp() {
                return timestamp;
            }

            /**
             * timestampShort must be refreshed first, because setIconViewTimestamp reads the short
             * timestamps of the features named in the ICON property, which may include this one.
             */
            public void setTimestamp(@Nullable Date timestamp) {
                this.timestamp = timestamp;
                setTimestampShort();

                iconViewTimeStamp = setIconViewTimestamp();
                iconViewLabelArray[2] = iconViewTimeStamp;

                setIconViewLabelString();
            }

            @NonNull
            public String getTimestampShort() {
                return timestampShort;
            }

            public String getValue() {
                return value;
            }

            /**
             * A null or empty value is ignored and the old value kept. Scaled features store
             * "0.45" as "45".
             */
            public void setValue(String value) throws IllegalArgumentException {
                if (TextUtils.isEmpty(value)) {
                    return;
                }

                if (isNeedScaling) {
                    this.value = scaleValueUp(value);
                } else {
                    this.value = value;
                }
                // Rebuilds slot 1 from every label feature of the bundle, not only this one, and
                // then rebuilds both label strings.
                iconViewLabelArray[1] = setIconViewValueAndSuffix().toString();
                setIconViewLabelString();

            }

            public String getValueSuffix() {
                return valueSuffix;
            }

            public ViewType getViewType() {
                return viewType;
            }

            public void setViewType(ViewType viewType) {
                this.viewType = viewType;
            }

            @Override
            public int hashCode() {
                // Uses the same fields as equals except label, so equal features always hash
                // alike.
                int result = name.hashCode();
                result = 31 * result + namespace.hashCode();
                result = 31 * result + valueSuffix.hashCode();
                result = 31 * result + suffixIndex;
                result = 31 * result + viewType.hashCode();
                return result;
            }

            public boolean isConnected() {
                return state == FeatureState.CONNECTED;
            }

            public boolean isEditing() {
                return isEditing;
            }

            public void setIsEditing(boolean isEditing) {
                this.isEditing = isEditing;
            }

            public boolean isGettable() {
                return isGettable;
            }

            public boolean isNeedScaling() {
                return isNeedScaling;
            }

            public boolean isSelectedForExport() {
                return selectedForExport;
            }

            public void setSelectedForExport(boolean selectedForExport) {
                this.selectedForExport = selectedForExport;
            }

            /**
             * Looks up featureName as namespace:name in the given device. It returns null when no
             * feature matches, and throws IllegalArgumentException for an empty name or a null
             * device.
             */
            private String getFeatureValueAndSuffix(DeviceData deviceData, String featureName) throws IllegalArgumentException {

                if (TextUtils.isEmpty(featureName) || deviceData == null) {
                    throw new IllegalArgumentException();
                }

                final Iterator<FeatureData> iterator = deviceData.getFeaturesData().iterator();
                FeatureData data;
                while (iterator.hasNext()) {
                    data = iterator.next();
                    if ((data.namespace + ":" + data.getName()).equals(featureName)) {
                        try {
                            switch (data.getName()) {
                                case "arm":
                                    // Arm shows its "mode" attribute; String.valueOf turns a
                                    // missing attribute into the text "null".
                                    return String.valueOf(data.attributes.get("mode"));
                                default:
                                    if (data.value.equals(VALUE_DEFAULT)) {
                                        return VALUE_DEFAULT;
                                    }

                                    String returnValue = data.value;

                                    try {
                                        double doubleValue = Double.parseDouble(returnValue);
                                        int intValue = (int) doubleValue;
                                        // Whole numbers lose their decimals and others get two,
                                        // formatted in the default locale. For example, "21.0"
                                        // gives "21" and "21.456" gives "21.46", before the unit
                                        // suffix is added.
                                        returnValue = doubleValue == intValue ? String.format(Locale.getDefault(), "%d", intValue)
                                                : String.format(Locale.getDefault(), "%.2f", doubleValue);

                                    } catch (Exception e) {
                                        // A non-numeric value such as "on" is shown raw with the
                                        // suffix.
                                        return returnValue + data.valueSuffix;
                                    }
                                    return returnValue + data.valueSuffix;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "[getFeatureValueAndSuffix] Cannot create string for value and timestamp. " + e);
                            return VALUE_DEFAULT;
                        }
                    }
                }
                return null;
            }

            /**
             * The listed names are not gettable; every other name is.
             */
            private boolean isGettableFeature() {
                switch (name) {
                    case "event":
                    case "tag":
                    case "access":
                    case "camera":
                    case "trigger":
                    case "dim-control":
                    case "reset":
                        return false;
                    default:
                        return true;
                }
            }

            public boolean isShowErrorLayout() {
                return showErrorLayout;
            }

            public void setShowErrorLayout(boolean showErrorLayout) {
                this.showErrorLayout = showErrorLayout;
            }

            public boolean isSubscribable() {
                return isSubscribable;
            }

            /**
             * Compares the stored raw value; "state" and any unlisted name always report false.
             */
            public boolean isValuePositive() {
                switch (name) {
                    case "switch":
                        return "on".equals(value);
                    case "enable":
                        return "enable".equals(value);
                    case "window-door":
                        return "open".equals(value);
                    case "open-close":
                        return "open".equals(value);
                    case "occupancy":
                        return "occupied".equals(value);
                    case "trigger":
                        return "active".equals(value);
                    case "state":
                    default:
                        return false;
                }
            }

            /**
             * Fills display labels from string resources and the command strings for each
             * two-state feature. Reset gets only labels, and other names leave all four fields
             * untouched.
             */
            private void setFeatureValues(Context context) {
                switch (name) {
                    case "open-close":
                        positiveValue = context.getString(R.string.label_open);
                        negativeValue = context.getString(R.string.label_close);
                        positiveCommandValue = "open";
                        negativeCommandValue = "close";
                        break;
                    case "enable":
                        positiveValue = context.getString(R.string.label_enable);
                        negativeValue = context.getString(R.string.label_disable);
                        positiveCommandValue = "enable";
                        negativeCommandValue = "disable";
                        break;
                    case "switch":
                        positiveValue = context.getString(R.string.label_on);
                        negativeValue = context.getString(R.string.label_off);
                        positiveCommandValue = "on";
                        negativeCommandValue = "off";
                        break;
                    case "window-door":
                        positiveValue = context.getString(R.string.label_open);
                        negativeValue = context.getString(R.string.label_closed);
                        positiveCommandValue = "open";
                        negativeCommandValue = "closed";
                        break;
                    case "occupancy":
                        positiveValue = context.getString(R.string.label_occupied);
                        negativeValue = context.getString(R.string.label_not_occupied);
                        positiveCommandValue = "occupied";
                        negativeCommandValue = "not occupied";
                        break;
                    case "state":
                        positiveValue = context.getString(R.string.label_active);
                        negativeValue = context.getString(R.string.label_inactive);
                        positiveCommandValue = "active";
                        negativeCommandValue = "inactive";
                        break;
                    case "trigger":
                        positiveValue = context.getString(R.string.label_trigger);
                        negativeValue = context.getString(R.string.label_trigger);
                        positiveCommandValue = "active";
                        negativeCommandValue = "inactive";
                        break;
                    case "reset":
                        positiveValue = context.getString(R.string.label_reset);
                        negativeValue = context.getString(R.string.label_reset);
                        break;
                    default:
                        break;
                }
            }

            /**
             * Reads the ICON property's timestamp FeatureArray, which names one device id. It
             * returns an empty string when there is no such array or it has no features.
             */
            private String setIconViewTimestamp() {

                StringBuilder iconViewLabelBuilder = new StringBuilder();

                BundleData bundleData = getDevice().getBundle();

                EnumMap<Bundle.PropertyType, Bundle.BundleProperty> map = bundleData.getProperties();
                if (map.containsKey(Bundle.PropertyType.ICON)) {

                    Bundle.BundleProperty iconViewTimestampProperty = map.get(Bundle.PropertyType.ICON);
                    Bundle.BundleProperty.FeatureArray featuresArray = iconViewTimestampProperty.getTimestamp();

                    if (featuresArray == null || featuresArray.getFeatureList().isEmpty()) {
                        return "";
                    }

                    String lastTimestamp = "";

                    // Only the member whose id equals the array's id contributes.
                    for (DeviceData deviceData : bundleData.getMembersData().values()) {

                        if (featuresArray.getId() != deviceData.getId()) {
                            continue;
                        }

                        for (String featureName : featuresArray.getFeatureList()) {

                            if (deviceData.containsKey(featureName)) {

                                FeatureData featureData = deviceData.getFeatureByName(featureName);

                                if (featureData != null) {
                                    lastTimestamp = featureData.timestampShort;
                                }

                                // A feature adds a line only when it has a short timestamp and is
                                // CONNECTED, so disconnected features leave their timestamp out.
                                if (featureData != null && !TextUtils.isEmpty(lastTimestamp) && featureData.isConnected()) {
                                    iconViewLabelBuilder.append(lastTimestamp);
                                    iconViewLabelBuilder.append(" \n");
                                }

                                continue;
                            }
                            // The first name the device lacks ends the scan of that device's list.
                            break;

                        }

                    }
                }

                return iconViewLabelBuilder.toString();
            }

            /**
             * Builds slot 1 from the ICON label arrays, one "value suffix \n" line per listed
             * feature of the matching member.
             */
            private StringBuilder setIconViewValueAndSuffix() {
                BundleData bundleData = getDevice().getBundle();

                StringBuilder iconViewLabelBuilder = new StringBuilder();

                EnumMap<Bundle.PropertyType, Bundle.BundleProperty> map = bundleData.getProperties();
                if (map.containsKey(Bundle.PropertyType.ICON)) {
                    Bundle.BundleProperty iconViewLabelProperty = map.get(Bundle.PropertyType.ICON);
                    List<Bundle.BundleProperty.FeatureArray> featureArrayList = iconViewLabelProperty.getLabelList();

                    for (Bundle.BundleProperty.FeatureArray featureArray : featureArrayList) {

                        for (String featureName : featureArray.getFeatureList()) {

                            // As soon as any array names a simple-icon feature, the lines gathered
                            // so far are returned and later arrays are skipped.
                            if (IconPaths.isSimpleIconView(featureName)) {
                                return iconViewLabelBuilder;
                            }
                        }

                        for (DeviceData deviceData : bundleData.getMembersData().values()) {

                            if (featureArray.getId() != deviceData.getId()) {
                                continue;
                            }

                            for (String featureName : featureArray.getFeatureList()) {

                                String value = getFeatureValueAndSuffix(deviceData, featureName);

                                // Unmatched names give null and are skipped, so they add no empty
                                // lines.
                                if (!TextUtils.isEmpty(value)) {
                                    iconViewLabelBuilder.append(value);
                                    iconViewLabelBuilder.append(" \n");
                                }
                            }
                        }

                    }
                }

                return iconViewLabelBuilder;
            }

            /**
             * A null timestamp gives an empty string, which setIconViewTimestamp then leaves out.
             */
            private void setTimestampShort() {
                if (timestamp == null) {
                    timestampShort = VALUE_DEFAULT_TIMESTAMP;
                    return;
                }

                Calendar todayCalendar = Calendar.getInstance();
                Calendar paramDateCal = Calendar.getInstance();
                paramDateCal.setTime(timestamp);

                // Uses the default time zone. A timestamp from earlier today shows as "14:05:09";
                // one from any other day shows as "2023.01.31"-style date text.
                if (todayCalendar.get(Calendar.YEAR) == paramDateCal.get(Calendar.YEAR)
                        && todayCalendar.get(Calendar.DAY_OF_YEAR) == paramDateCal.get(Calendar.DAY_OF_YEAR)) {
                    try {
                        timestampShort = new SimpleDateFormat(TIMESTAMP_TODAY_HERMESS_WIDGET, Locale.ENGLISH).format(timestamp);
                    } catch (NullPointerException | IllegalArgumentException e) {
                        Log.w(TAG, "[setTimestampShort] Cannot format timestamp. " + e);
                        timestampShort = VALUE_DEFAULT_TIMESTAMP;
                    }
                } else {
                    try {
                        timestampShort = new SimpleDateFormat(TIMESTAMP_YESTERDAY_HERMESS_WIDGET, Locale.ENGLISH).format(timestamp);
                    } catch (NullPointerException | IllegalArgumentException e) {
                        Log.w(TAG, "[setTimestampShort] Cannot format timestamp. " + e);
                        timestampShort = VALUE_DEFAULT_TIMESTAMP;
                    }
                }
            }

        }

    }

}
