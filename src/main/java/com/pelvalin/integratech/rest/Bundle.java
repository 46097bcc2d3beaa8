/*
 * Builds a bundle from a JSON object: an id, an optional device id and name, lists of Device and
 * Workflow members, and a map of typed properties. Each entry of the "properties" array becomes a
 * BundleProperty, whose constructor picks a PropertyType by matching its "name" field and then
 * reads the matching "value". Only entries that end up with a type are kept, at most one per type.
 * Icon properties carry a second JSON document that is parsed into a Dimension, a Position, a
 * timestamp FeatureArray and label and suffix FeatureArray lists. BundleProperty and the classes
 * nested in it are inner (non-static) classes, so each instance needs an enclosing instance.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.Nullable;

import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bundle {

    private static final String TAG = Bundle.class.getName();

    protected int       id;
    /**
     * Null when the JSON has no "members" entry or it is JSON null, so callers must check before
     * iterating.
     */
    @Nullable protected List<Device> members;
    @Nullable protected String       name;
    /**
     * Keyed by property type, so a bundle holds at most one property of each kind; null when the
     * JSON has no "properties" entry.
     */
    @Nullable private   EnumMap<PropertyType,          BundleProperty> properties;
    @Nullable private   String                         deviceId;
    @Nullable private   List<Workflow>                 workflowMembers;

    public enum TextPosition {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    public Bundle() {}

    /**
     * Shallow copy: the members list, the properties map and the workflow list are the same
     * instances, so changing their contents through one bundle shows through the other.
     */
    public Bundle(Bundle other) {
        this.id = other.id;
        this.deviceId = other.deviceId;
        this.name = other.name;
        this.members = other.members;
        this.properties = other.properties;
        this.workflowMembers = other.workflowMembers;
    }

    /**
     * Only "id" is required, and getInt throws if it is missing. The other keys are optional
     * because isNull is true both for an absent key and for JSON null.
     */
    public Bundle(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");

        if (!jsonObject.isNull("deviceid")) {
           this.deviceId = jsonObject.getString("deviceid");
        }

        if (!jsonObject.isNull("name")) {
            this.name = jsonObject.getString("name");
        }

        if (!jsonObject.isNull("properties")) {
            JSONArray propertiesArray = jsonObject.getJSONArray("properties");
            this.properties = new EnumMap<>(PropertyType.class);
            // Each entry is parsed inside its own try, so a malformed property is logged and
            // skipped without stopping the rest of the bundle from being built.
            for(int i=0; i<propertiesArray.length(); i++ ) {
                try{
                    Log.i(TAG, "Bundle: " + "name: " + this.name);
                    BundleProperty property = new BundleProperty(propertiesArray.getJSONObject(i));
                    // The type stays null when the name is unknown or the value is missing, so
                    // such entries are dropped. A later entry with the same type replaces an
                    // earlier one.
                    if  (property.getType() != null) {
                     this.properties.put(property.getType(), property);
                    }
                }catch(Exception e){Log.e(TAG, "Bundle: " + e);}
            }
        }

        // Unlike properties, member and workflow parsing is not guarded, so a JSONException from
        // any element escapes and aborts the whole constructor.
        if (!jsonObject.isNull("members")) {
            JSONArray deviceArray = jsonObject.getJSONArray("members");
            this.members = new ArrayList<>();
            for(int i=0; i<deviceArray.length(); i++ ){
                this.members.add(new Device(deviceArray.getJSONObject(i)));
            }
        }

        if (!jsonObject.isNull("workflowMembers")) {
            JSONArray jsonArray = jsonObject.getJSONArray("workflowMembers");
            this.workflowMembers = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++ ){
                this.workflowMembers.add(new Workflow(jsonArray.getJSONObject(i)));
            }
        }
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal to a plain Bundle. All
     * six fields are compared, with null only matching null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bundle bundle = (Bundle) o;

        if (this.id != bundle.id) return false;
        if (this.members != null ? !this.members.equals(bundle.members) : bundle.members != null)
            return false;
        if (this.name != null ? !this.name.equals(bundle.name) : bundle.name != null) return false;
        if (this.deviceId != null ? !this.deviceId.equals(bundle.deviceId) : bundle.deviceId != null)
            return false;
        if (this.properties != null ? !this.properties.equals(bundle.properties) : bundle.properties != null)
            return false;
        return this.workflowMembers != null ? this.workflowMembers.equals(bundle.workflowMembers) : bundle
                .workflowMembers == null;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public int getId() {
        return id;
    }

    public List<Device> getMembers() {
        return members;
    }

    public String getName() {
        return name;
    }

    public EnumMap<PropertyType, BundleProperty> getProperties() {
        return properties;
    }

    public List<Workflow> getWorkflowMembers() {
        return workflowMembers;
    }

    /**
     * Combines the same six fields that equals compares, so bundles that are equal hash alike.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (members != null ? members.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (workflowMembers != null ? workflowMembers.hashCode() : 0);
        return result;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMembers(List<Device> members) {
        this.members = members;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProperties(EnumMap<PropertyType, BundleProperty> properties) {
        this.properties = properties;
    }

    public void setWorkflowMembers(List<Workflow> workflowMembers) {
        this.workflowMembers = workflowMembers;
    }

    public class BundleProperty {

        public static final String VIDEO_RATIO_SEPARATOR = ":";
        /**
         * Stays 1.0 unless a ratio string with a separator or a positive width and height is
         * supplied.
         */
        private               double          aspectRatioValue = 1.0;
        private               String          aspectRatioString;
        private               String          cardIcon;
        private               Dimension       dimension;
        private               String          icon;
        private               ArrayList<FeatureArray> labelList;
        private               boolean         bundleAutoStart;
        private               int             bundleOrder;
        private               String          name;
        private               FeatureArray    timestamp;
        private               PropertyType    type;
        private               Position        position;
        private               ArrayList<FeatureArray> suffixList;

        private TextPosition textPosition;

        /**
         * Leaves every other field at its default, including a null name.
         */
        public BundleProperty(PropertyType type) {
            this.type             = type;
        }

        /**
         * "name" is required. The branch is chosen by comparing it with each PropertyType value,
         * and the type is set only when the matching value is present, so unknown names leave type
         * null.
         */
        public BundleProperty(JSONObject jsonObject) throws JSONException {
            this.name = jsonObject.getString("name");
            if(this.name.equals(PropertyType.CARD_ICON.getValue())){
                if(!jsonObject.isNull("value")){
                    this.cardIcon = jsonObject.getString("value");
                    this.type     = PropertyType.CARD_ICON;
                }
            }else if(this.name.equals(PropertyType.ICON.getValue())){
                if(!jsonObject.isNull("value")){
                    // The icon "value" is a string holding JSON text, so it is parsed a second
                    // time into an object.
                    JSONObject value = new JSONObject(jsonObject.getString("value"));
                    if(!value.isNull("properties")) {
                        // The type is set only when the nested document has "properties";
                        // otherwise the icon entry stays untyped and Bundle drops it.
                        this.type    = PropertyType.ICON;
                        JSONObject properties = value.getJSONObject("properties");
                        // icon dimensions
                        if(properties.isNull("dimensions")){
                            // No dimensions provided, lets set default one.
                            this.dimension = new Dimension();
                        } else {
                            // Both width and height must be present; if either is missing the
                            // default 41 by 41 dimension is used instead.
                            JSONObject dimensions = properties.getJSONObject("dimensions");
                            if(!dimensions.isNull("width") && !dimensions.isNull("height")) {
                                this.dimension = new Dimension(dimensions.getInt("width"), dimensions.getInt("height"));
                            } else {
                                // Default Dimensions will be add.
                                this.dimension = new Dimension();
                            }
                        }

                        // icon timestamp
                        if(!properties.isNull("timestamp")) {
                            JSONObject timestamp = properties.getJSONObject("timestamp");
                            // A timestamp is built only when it has an "id", and its "features"
                            // array is then required.
                            if(!timestamp.isNull("id")) {
                                this.timestamp = new FeatureArray(timestamp.getInt("id"), timestamp.getJSONArray("features"));
                            }
                        }

                        // Both lists start empty for every typed icon, so label and suffix parsing
                        // below can append to them.
                        this.labelList = new ArrayList<>();
                        this.suffixList = new ArrayList<>();

                        // basic icon
                        if(!properties.isNull("basename")){
                            try {
                                // "basename" may be an object with a "value" or a plain string.
                                // For a string the cast throws, and the catch reads the string
                                // directly.
                                JSONObject iconObj = (JSONObject)properties.get("basename");
                                this.icon = iconObj.getString("value");
                            }
                            catch(Exception e) {
                                Log.w(TAG, "[BundleProperty] Error in 'basename' parsing. " + e);
                                this.icon = properties.getString("basename");
                            }
                        }

                        // icon label
                        if(!properties.isNull("label")){
                            // "label" may be an array, or an object whose "items" is read as text
                            // and parsed into an array. Either way its entries go through
                            // parseJSONArray.
                            if (properties.get("label") instanceof JSONArray) {
                                parseJSONArray(new JSONArray(properties.getString("label")), labelList);
                            }
                            else {
                                JSONObject labelObj = (JSONObject)properties.get("label");
                                String labelObj_items = labelObj.getString("items");
                                parseJSONArray(new JSONArray(labelObj_items), labelList);
                            }
                        }

                        // icon position
                        if(!properties.isNull("position")){
                            // Each side drops its last character before parsing, so "12.5%" gives
                            // 12.5. Sides that are absent stay at 0.0 from the no-argument
                            // Position constructor.
                            JSONObject posObj = properties.getJSONObject("position");
                            this.position = new Position();
                            if(!posObj.isNull("left")){
                                this.position.setLeft(Double.parseDouble(posObj.getString("left").substring(0, posObj.getString("left").length()-1)));
                            }
                            if(!posObj.isNull("right")){
                                this.position.setRight(Double.parseDouble(posObj.getString("right").substring(0, posObj.getString("right").length()-1)));
                            }
                            if(!posObj.isNull("top")){
                                this.position.setTop(Double.parseDouble(posObj.getString("top").substring(0, posObj.getString("top").length()-1)));
                            }
                            if(!posObj.isNull("bottom")){
                                this.position.setBottom(Double.parseDouble(posObj.getString("bottom").substring(0, posObj.getString("bottom").length()-1)));
                            }
                        }

                        // label position
                        if(!properties.isNull("label_position")){
                            String label_position;

                            // As with basename, the value may be an object with a "value" or a
                            // plain string, and the catch falls back to the plain string.
                            try {
                                JSONObject posObj = properties.getJSONObject("label_position");
                                label_position = posObj.getString("value");
                            }
                            catch (Exception e) {
                                Log.e(TAG, "[BundleProperty] exception while parsing 'label_position'. " + e);
                                label_position = properties.getString("label_position");
                            }

                            // There is no default case, so a value outside the four names leaves
                            // textPosition null.
                            switch(label_position)
                            {
                                case "top":
                                    this.textPosition = TextPosition.TOP;
                                    break;

                                case "bottom":
                                    this.textPosition = TextPosition.BOTTOM;
                                    break;

                                case "left":
                                    this.textPosition = TextPosition.LEFT;
                                    break;

                                case "right":
                                    this.textPosition = TextPosition.RIGHT;
                                    break;
                            }
                        }

                        // suffix position
                        if(!properties.isNull("suffix")){
                            if (properties.get("suffix") instanceof JSONArray) {
                                parseJSONArray(new JSONArray(properties.getString("suffix")), suffixList);
                            }
                            else {
                                JSONObject suffixObj = (JSONObject)properties.get("suffix");

                                String suffixString = suffixObj.getString("items");
                                parseJSONArray(new JSONArray(suffixString), suffixList);
                            }

                            // sort
                            Collections.sort(suffixList, (suffix_1, suffix_2) -> {
                                return (suffix_1.getId() - suffix_2.getId());
                            });
                        }
                    }
                }
            }else if(this.name.equals(PropertyType.AUTOSTART.getValue())){
                if(!jsonObject.isNull("value")){
                    // getBoolean throws if the value is neither a boolean nor a "true" or "false"
                    // string; in Bundle that exception is caught and the property is skipped.
                    this.bundleAutoStart = jsonObject.getBoolean("value");
                    this.type            = PropertyType.AUTOSTART;
                }
            }else if(this.name.equals(PropertyType.VIDEO_ASPECT_RATIO.getValue())){
                if(!jsonObject.isNull("value")){
                    this.aspectRatioString = jsonObject.getString("value");
                    // The ratio string is kept as given, and its numeric value is derived from it:
                    // "16:9" gives about 1.778.
                    setAspectRatioValueFromString(this.aspectRatioString);
                    this.type              = PropertyType.VIDEO_ASPECT_RATIO;
                }
            }else if(this.name.equals(PropertyType.ORDER.getValue())){
                if(!jsonObject.isNull("value")){
                    // The order is read as an int, so a non-numeric value throws and Bundle skips
                    // the property.
                    this.bundleOrder = jsonObject.getInt("value");
                    this.type        = PropertyType.ORDER;
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof rather than a class check, and compares field by field with
            // Double.compare for the ratio.
            if (!(o instanceof BundleProperty)) {
                return false;
            }

            BundleProperty that = (BundleProperty) o;

            if (Double.compare(that.aspectRatioValue, aspectRatioValue) != 0) return false;
            if (this.bundleOrder != that.bundleOrder) return false;
            if (this.aspectRatioString != null ? !this.aspectRatioString.equals(that.aspectRatioString) : that.aspectRatioString != null)
                return false;
            if (this.cardIcon != null ? !this.cardIcon.equals(that.cardIcon) : that.cardIcon != null)
                return false;
            if (this.dimension != null ? !this.dimension.equals(that.dimension) : that.dimension != null)
                return false;
            if (this.icon != null ? !this.icon.equals(that.icon) : that.icon != null) return false;
            // Compares through the getters, which turn a null list into an empty one, so a
            // property that never parsed labels equals one with an empty label list.
            if (!this.getLabelList().equals(that.getLabelList())) {
                return false;
            }
            if (!this.name.equals(that.name)) {
                return false;
            }

            if (this.position != null ? !this.position.equals(that.position) : that.position != null) return false;
            if (!this.getSuffixList().equals(that.getSuffixList())) {
                return false;
            }
            if (this.textPosition != that.textPosition) {
                return false;
            }
            if (this.timestamp != null ? !this.timestamp.equals(that.timestamp) : that.timestamp != null)
                return false;
            return this.type == that.type;
        }

        public String getAspectRatioString() {
            return aspectRatioString;
        }

        public double getAspectRatioValue() {
            return aspectRatioValue;
        }

        public int getBundleOrder() {
            return bundleOrder;
        }

        public String getCardIcon() {
            return cardIcon;
        }

        public Dimension getDimension() {
            return dimension;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * When the list was never created this returns a new empty list each time, so elements
         * added to that result are not stored.
         */
        public ArrayList<FeatureArray> getLabelList() {

            if(labelList == null)
                return new ArrayList<>();

            return labelList;
        }

        public String getName() {
            return name;
        }

        public Position getPosition() {
            return position;
        }

        public ArrayList<FeatureArray> getSuffixList() {
            if(suffixList == null)
                return new ArrayList<>();

            return suffixList;
        }

        public TextPosition getTextPosition() {
            return textPosition;
        }

        public FeatureArray getTimestamp() {
            return timestamp;
        }

        public PropertyType getType() {
            return type;
        }

        /**
         * Uses the same fields as equals, including the null-safe list getters, so equal
         * properties hash alike.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = aspectRatioString != null ? aspectRatioString.hashCode() : 0;
            temp = Double.doubleToLongBits(aspectRatioValue);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + bundleOrder;
            result = 31 * result + (cardIcon != null ? cardIcon.hashCode() : 0);
            result = 31 * result + (dimension != null ? dimension.hashCode() : 0);
            result = 31 * result + (icon != null ? icon.hashCode() : 0);
            result = 31 * result + getLabelList().hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + (position != null ? position.hashCode() : 0);
            result = 31 * result + getSuffixList().hashCode();
            result = 31 * result + (textPosition != null ? textPosition.hashCode() : 0);
            result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
            result = 31 * result + type.hashCode();
            return result;
        }

        public boolean isBundleAutoStart() {
            return bundleAutoStart;
        }

        public void setAspectRatioString(@Nullable String aspectRatioString) {
            this.aspectRatioString = aspectRatioString;
        }

        /**
         * Ignores a zero or negative width or height, keeping the previous value. For example,
         * 1920 by 1080 gives 1920 / 1080 = 1.777….
         */
        public void setAspectRatioValue(int pictureWidth, int pictureHeight) {
            if(pictureWidth > 0 && pictureHeight > 0){
                this.aspectRatioValue = (double)pictureWidth / pictureHeight;
            }
        }

        public void setBundleAutoStart(boolean bundleAutoStart) {
            this.bundleAutoStart = bundleAutoStart;
        }

        public void setDimension(@Nullable Dimension dimension) {
            this.dimension = dimension;
        }

        public void setPosition(@Nullable Position position) {
            this.position = position;
        }

        public void setTextPosition(@Nullable TextPosition position) {
            this.textPosition = position;
        }

        /**
         * Splits on the separator and divides the first part by the second, so "4:3" gives 1.333….
         * A string without ":" leaves the value unchanged, and a non-numeric part makes
         * Double.valueOf throw.
         */
        void setAspectRatioValueFromString(String aspectRatioString){
            if(aspectRatioString.contains(VIDEO_RATIO_SEPARATOR)){
               this.aspectRatioValue = Double.valueOf(aspectRatioString.split(VIDEO_RATIO_SEPARATOR)[0]) / Double.valueOf(aspectRatioString.split(VIDEO_RATIO_SEPARATOR)[1]);
            }
        }

        /**
         * Each element is turned into text and parsed again as an object. Its "features" are read
         * as text and parsed into an array, and entries with no features are skipped, so the
         * output list can be shorter than the input.
         */
        private void parseJSONArray(JSONArray jsonArray, ArrayList<FeatureArray> arrList) throws JSONException {
            for(int i=0; i<jsonArray.length(); i++ ){
                JSONObject obj = new JSONObject(jsonArray.get(i).toString());
                JSONArray features = new JSONArray(obj.getString("features"));
                if (features.length() > 0) {
                    FeatureArray f = new FeatureArray(obj.getInt("id"), features);
                    arrList.add(f);
                }
            }
        }

        /**
         * Holds the four side offsets as plain numbers; sides that are never set stay 0.0.
         */
        public class Position {
            private double bottom;
            private double left;
            private double right;
            private double top;

            /**
             * Like the icon position parsing, this drops the last character of each string, so
             * "10%" becomes 10.0; right and bottom stay 0.0.
             */
            public Position(String top, String left){
                this.top = Double.parseDouble(top.substring(0, top.length()-1));
                this.left = Double.parseDouble(left.substring(0, left.length()-1));
            }

            public Position(){
                this.top = 0.0;
                this.left = 0.0;
                this.right = 0.0;
                this.bottom = 0.0;
            }

            public double getBottom() {
                return bottom;
            }

            public double getLeft() {
                return left;
            }

            public double getRight() {
                return right;
            }

            public double getTop() {
                return top;
            }

            public void setBottom(double bottom) {
                this.bottom = bottom;
            }

            public void setLeft(double left) {
                this.left = left;
            }

            public void setRight(double right) {
                this.right = right;
            }

            public void setTop(double top) {
                this.top = top;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Position)) return false;
                Position that = (Position) o;
                return Double.compare(this.bottom, that.bottom) == 0
                        && Double.compare(this.left, that.left) == 0
                        && Double.compare(this.right, that.right) == 0
                        && Double.compare(this.top, that.top) == 0;
            }

            @Override
            public int hashCode() {
                long temp = Double.doubleToLongBits(bottom);
                int result = (int) (temp ^ (temp >>> 32));
                temp = Double.doubleToLongBits(left);
                result = 31 * result + (int) (temp ^ (temp >>> 32));
                temp = Double.doubleToLongBits(right);
                result = 31 * result + (int) (temp ^ (temp >>> 32));
                temp = Double.doubleToLongBits(top);
                result = 31 * result + (int) (temp ^ (temp >>> 32));
                return result;
            }
        }

        /**
         * A numbered group of feature names, used for the icon timestamp and for each label and
         * suffix entry.
         */
        public class FeatureArray {
            private final String TAG = FeatureArray.class.getName();
            private ArrayList<String> featureList;
            private int id;

            public FeatureArray(int id, JSONArray jsonArray) throws JSONException {
                Log.d(TAG, "FeatureArray" + " id: " + id + ", jsonarray: " + jsonArray);
                this.featureList = new ArrayList<>();
                this.id = id;
                add(jsonArray);
            }

            public ArrayList<String> getFeatureList() {
                return featureList;
            }

            public int getId() {
                return id;
            }

            public void setFeatureList(ArrayList<String> featureList) {
                this.featureList = featureList;
            }

            public void setId(int id) {
                this.id = id;
            }

            /**
             * Re-parses each element as an object and appends its "name" in array order, so a
             * missing name throws and stops construction.
             */
            private void add(JSONArray jsonArray) throws JSONException {
                for(int i=0; i<jsonArray.length(); i++ ){
                    JSONObject obj = new JSONObject(jsonArray.get(i).toString());
                    featureList.add(obj.getString("name"));
                }
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof FeatureArray)) return false;
                FeatureArray that = (FeatureArray) o;
                if (this.id != that.id) return false;
                return this.featureList != null ? this.featureList.equals(that.featureList) : that.featureList == null;
            }

            @Override
            public int hashCode() {
                return 31 * id + (featureList != null ? featureList.hashCode() : 0);
            }
        }

        /**
         * Icon size, which defaults to 41 on each side when the JSON gives no usable dimensions.
         */
        public class Dimension {
            public static final byte DEFAULT_ICON_DIMENSION = 41;
            public float height;
            public float width;

            public Dimension()
            {
                this.width  = DEFAULT_ICON_DIMENSION;
                this.height = DEFAULT_ICON_DIMENSION;
            }

            public Dimension(float width, float height) {
                this.width = width;
                this.height = height;
            }

            public float getHeight() {
                return height;
            }

            public float getWidth() {
                return width;
            }

            public void setHeight(float height) {
                this.height = height;
            }

            public void setWidth(float width) {
                this.width = width;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Dimension)) return false;
                Dimension that = (Dimension) o;
                return Float.compare(this.height, that.height) == 0
                        && Float.compare(this.width, that.width) == 0;
            }

            @Override
            public int hashCode() {
                // Uses the float bit patterns, which agree with the Float.compare check used in
                // equals.
                return 31 * Float.floatToIntBits(height) + Float.floatToIntBits(width);
            }
        }
    }

    /**
     * Each constant carries the exact string that BundleProperty matches against the JSON "name"
     * field.
     */
    public enum PropertyType {
        AUTOSTART("autostart"),
        CARD_ICON("card_icon"),
        ICON("icon"),
        ORDER("order"),
        VIDEO_ASPECT_RATIO("video_aspect_ratio");

        public final String value;

        PropertyType(String value) {
            this.value = value;
        }

        /**
         * Maps a name string to its constant and returns null for any other string. It must be
         * called on a constant, but the result does not depend on which one.
         */
        public PropertyType getPropertyType(String value){
            switch (value){
                case "autostart":
                    return AUTOSTART;
                case "card_icon":
                    return CARD_ICON;
                case "icon":
                    return ICON;
                case "order":
                    return ORDER;
                case "video_aspect_ratio":
                    return VIDEO_ASPECT_RATIO;
                default:
                    return null;
            }
        }

        public String getValue() {
            return value;
        }
    }
}
