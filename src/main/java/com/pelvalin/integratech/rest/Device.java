/*
 * Holds one device parsed from a JSON object: a numeric id, a jid, a name and an optional
 * identity, plus optional lists of features, tags, system tags and Permission entries. The JSON
 * constructor builds the nested Feature and Permission objects and sorts the features by index.
 * The copy constructor and the setters let callers build or change instances afterwards. equals
 * and hashCode cover every field, including list contents, so two devices parsed from identical
 * JSON compare equal.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    /**
     * Null when the JSON had no features key or it was JSON null; otherwise sorted ascending by
     * Feature index.
     */
    protected List<Feature> features;
    protected int id;
    protected String identity;
    protected String jid;
    protected String name;
    /**
     * Null rather than empty when the key is absent, and equals treats a null list and an empty
     * list as different.
     */
    @Nullable
    protected List<Permission> permissions;
    @Nullable
    protected List<String> sysTags;
    @Nullable
    protected List<String> tags;

    /**
     * Shallow copy: the four list fields are shared with the source, so changing a list through
     * one device changes it for the other as well.
     */
    public Device(Device device) {

        this.id = device.id;
        this.jid = device.jid;
        this.identity = device.identity;
        this.features = device.features;
        this.name = device.name;
        this.tags = device.tags;
        this.sysTags = device.sysTags;
        this.permissions = device.permissions;
    }

    /**
     * id, jid and name are read with getInt and getString, which throw JSONException when the key
     * is missing. Every other key is optional, because isNull is true both for a missing key and
     * for a JSON null. An optional key that is present but holds the wrong JSON type still throws.
     */
    public Device(JSONObject object) throws JSONException {
        id = object.getInt("id");
        jid = object.getString("jid");
        if (!object.isNull("identity")) {
            identity = object.getString("identity");
        }
        if (!object.isNull("features")) {
            JSONArray featuresJson = object.getJSONArray("features");
            features = new ArrayList<>();
            for (int i = 0; i < featuresJson.length(); i++) {
                JSONObject feature = featuresJson.getJSONObject(i);
                // Feature is an inner class, so each new feature is bound to this device as its
                // enclosing instance.
                features.add(new Feature(feature));
            }
            // Sorts ascending by index. Collections.sort is stable, so features with equal indexes
            // keep their JSON order. A feature without an index keeps 0, so indexes 2, 1 and one
            // missing end up ordered missing (0), 1, 2.
            Collections.sort(features, (o1, o2) -> o1.getIndex() - o2.getIndex());
        }
        name = object.getString("name");

        if (!object.isNull("tags")) {
            JSONArray tagsJson = object.getJSONArray("tags");
            tags = new ArrayList<>();
            for (int i = 0; i < tagsJson.length(); i++) {
                tags.add(tagsJson.getString(i));
            }
        }
        if (!object.isNull("systags")) {
            JSONArray sysTagsJson = object.getJSONArray("systags");
            sysTags = new ArrayList<>();
            for (int i = 0; i < sysTagsJson.length(); i++) {
                sysTags.add(sysTagsJson.getString(i));
            }
        }

        if (!object.isNull("permissions")) {
            JSONArray permissionsJson = object.getJSONArray("permissions");
            permissions = new ArrayList<>();
            for (int i = 0; i < permissionsJson.length(); i++) {
                JSONObject permission = permissionsJson.getJSONObject(i);
                permissions.add(new Permission(permission));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Device.
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;

        if (id != device.id) return false;
        // Lists compare position by position through each element's equals, so the same features
        // in a different order do not match; the sort on parse puts parsed lists in one order.
        if (features != null ? !features.equals(device.features) : device.features != null)
            return false;
        if (identity != null ? !identity.equals(device.identity) : device.identity != null)
            return false;
        if (jid != null ? !jid.equals(device.jid) : device.jid != null) return false;
        if (name != null ? !name.equals(device.name) : device.name != null) return false;
        if (permissions != null ? !permissions.equals(device.permissions) : device.permissions != null)
            return false;
        if (sysTags != null ? !sysTags.equals(device.sysTags) : device.sysTags != null)
            return false;
        return tags != null ? tags.equals(device.tags) : device.tags == null;

    }

    public List<Feature> getFeatures() {
        return features;
    }

    public int getId() {
        return id;
    }

    public String getIdentity() {
        return identity;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public List<Permission> getPermissions() {
        return permissions;
    }

    @Nullable
    public List<String> getSysTags() {
        return sysTags;
    }

    @Nullable
    public List<String> getTags() {
        return tags;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks, using the usual multiplier of 31, so equal
        // devices hash alike; a null field contributes 0.
        int result = features != null ? features.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + (identity != null ? identity.hashCode() : 0);
        result = 31 * result + (jid != null ? jid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
        result = 31 * result + (sysTags != null ? sysTags.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        return result;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public void setSysTags(List<String> sysTags) {
        this.sysTags = sysTags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * One feature of a device, with a display label and a sort position. As an inner class, a new
     * instance needs an enclosing Device.
     */
    public class Feature {

        protected int index;
        protected String label;
        protected String name;

        public Feature(Feature feature) {
            this.label = feature.label;
            this.name = feature.name;
            this.index = feature.index;
        }

        /**
         * Copies label and index but takes a new name, and the label is not recomputed. A feature
         * whose label defaulted to the name "a" keeps the label "a" after being renamed to "b".
         */
        public Feature(Feature feature, String name) {
            this.label = feature.label;
            this.name = name;
            this.index = feature.index;
        }

        /**
         * The name is required. The label falls back to the name when absent or null, and the
         * index stays 0 when absent.
         */
        public Feature(JSONObject object) throws JSONException {
            name = object.getString("name");
            if (!object.isNull("label")) {
                label = object.getString("label");
            } else {
                label = name;
            }
            if (!object.isNull("index")) {
                index = object.getInt("index");
            }
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof, unlike Device.equals. It calls equals on this instance's label and
            // name, so both must be non-null; the JSON constructor always sets them.
            if (!(o instanceof Feature))
                return false;

            Feature feature = (Feature) o;

            if (getIndex() != feature.getIndex())
                return false;
            if (!getLabel().equals(feature.getLabel()))
                return false;
            return getName().equals(feature.getName());
        }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            int result = getIndex();
            result = 31 * result + getLabel().hashCode();
            result = 31 * result + getName().hashCode();
            return result;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
