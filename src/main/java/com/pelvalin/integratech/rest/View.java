/*
 * Builds a tree of views from a JSON object, one View per object. The constructor recurses into
 * the "parent" object and into each "children" entry, so one call creates the whole hierarchy.
 * Each view also turns its "bundles" array into BundleData and its "rendering_types" array into
 * ViewRenderingType objects, whose type string maps to RenderingTypeTemplates. Optional keys that
 * are absent or JSON null leave fields at 0, false or null, so results such as getChildren,
 * getRenderingTypes and getOwner can be null. ViewComparator orders views, and setBundles later
 * replaces the parsed bundles and marks each one cached.
 */
package com.pelvalin.integratech.rest;

import com.pelvalin.integratech.data.BundleData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View {

    /**
     * Holds an id and name read from a JSON object; both keys are required, and getString throws
     * JSONException when either is missing. As a non-static inner class it can only be created
     * through an existing View instance.
     */
    public class ViewRelative {

        private String id;
        private String name;

        public ViewRelative(JSONObject response) throws JSONException {

            id = response.getString("id");
            name = response.getString("name");
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Sorts by ascending index and uses name order only when indexes tie. For example, indexes 2
     * and 1 give a positive result, so the index-1 view comes first; two views with index 0 named
     * "B" and "A" put "A" first. Views parsed without an "index" key sort as index 0.
     */
    public static class ViewComparator implements Comparator<View> {

        @Override
        public int compare(View view1, View view2)
        {
            int indexComparison = view1.getIndex() - view2.getIndex();
            if (indexComparison == 0)
            {
                return view1.getName().compareTo(view2.getName());
            }
            else
            {
                return indexComparison;
            }
        }
    }

    public enum RenderingTypeTemplates {
        ICON_LIST,
        TEXT_LIST,
        MAP;

        /**
         * Lowercases with Locale.ROOT, so "IconList" and "ICONLIST" both give ICON_LIST whatever
         * the device language is. Any other string throws IllegalArgumentException quoting the
         * original value.
         */
        public static RenderingTypeTemplates parseRenderingType(String renderingType) throws IllegalArgumentException
        {
            String lowerCaseType = renderingType.toLowerCase(Locale.ROOT);
            switch (lowerCaseType)
            {
                case "iconlist": return ICON_LIST;
                case "textlist": return TEXT_LIST;
                case "map": return MAP;
                default:
                    throw new IllegalArgumentException("The unknown type is: " + renderingType);
            }
        }
    }

    public class ViewRenderingType {

        public class Parameter {
            private String name;
            private String value;

            public Parameter(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        private String name;
        private RenderingTypeTemplates type;
        private ArrayList<Parameter> parameters = new ArrayList<>();
        private int id;

        public ViewRenderingType(JSONObject response) throws JSONException {
            name = response.getString("name");
            // An unknown type makes parseRenderingType throw IllegalArgumentException. It is
            // unchecked, so it escapes this constructor and the enclosing View constructor as
            // well.
            type = RenderingTypeTemplates.parseRenderingType(response.getString("type"));

            // Every element is re-parsed from its string form and must have a "name" key, but only
            // entries named "background" are kept, and only those need a "value". A missing or
            // null array leaves the list empty.
            if (!response.isNull("parameters")) {
                JSONArray jsonArray = response.getJSONArray("parameters");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject object = new JSONObject(jsonArray.get(i).toString());
                    if (object.getString("name").equals("background"))
                        parameters.add(new Parameter(object.getString("name"), object.getString("value")));
                }
            }

            // id stays 0 when the key is absent or null.
            if (!response.isNull("id")) {
                id = response.getInt("id");
            }
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ArrayList<Parameter> getParameters() {
            return parameters;
        }

        public RenderingTypeTemplates getType() {
            return type;
        }
    }

    private String name;
    private String description;
    private String owner;
    private String path;
    private int id;
    private int index;
    private boolean isDefault;
    private View parent;
    private List<View> children;
    private List<BundleData> bundle = new ArrayList<>();
    private ArrayList<ViewRenderingType> renderingTypes;

    public View(final JSONObject response) throws JSONException {
        final String tempID = response.getString("id");
        name = response.getString("name");

        // The ids "my_devices" and "all_devices" are not numeric, so they skip parsing and the
        // owner lookup, and those views keep id 0 and a null owner. Any other id must parse as an
        // int: "42" gives 42, while "abc" raises NumberFormatException, which is rethrown as
        // JSONException so callers handle one exception type.
        if (!tempID.equals("my_devices") && !tempID.equals("all_devices"))
        {
            try
            {
                id = Integer.parseInt(tempID);
            }
            catch (Exception e)
            {
                throw new JSONException(e.getMessage());
            }

            // The owner is the "username" field of the nested owner object.
            if (!response.isNull("owner"))
                owner = response.getJSONObject("owner").getString("username");
        }

        if (!response.isNull("index")) {
            index = response.getInt("index");
        }

        if (!response.isNull("bundles")) {
            final JSONArray bundles = response.getJSONArray("bundles");

            for (int i = 0; i < bundles.length(); ++i) {
                // Each entry is built into a Bundle and then wrapped in BundleData; an entry that
                // is not an object makes getJSONObject throw.
                this.bundle.add(new BundleData(new com.pelvalin.integratech.rest.Bundle(bundles.getJSONObject(i))));
            }
        }

        if(!response.isNull("description")) {
            description = response.getString("description");
        }

        if (!response.isNull("default")) {
            isDefault = response.getBoolean("default");
        }

        if (!response.isNull("path")) {
            path = response.getString("path");
        }

        if (!response.isNull("parent")) {
            // Parent and children use this same constructor, so one nested view that fails to
            // parse aborts the whole object.
            parent = new View(response.getJSONObject("parent"));
        }

        // children stays null, not empty, when the key is missing, null or an empty array.
        if (!response.isNull("children") && response.getJSONArray("children").length() > 0) {
            final JSONArray children = response.getJSONArray("children");
            this.children = new ArrayList<>();
            for (int i = 0; i < children.length(); ++i) {
                this.children.add(new View(children.getJSONObject(i)));
            }
        }

        // Unlike children, renderingTypes becomes an empty list for an empty array and is null
        // only when the key is absent or null.
        if (!response.isNull("rendering_types")) {
            final JSONArray renderingTypes = response.getJSONArray("rendering_types");
            this.renderingTypes = new ArrayList<>();
            for (int i = 0; i < renderingTypes.length(); ++i) {
                ViewRenderingType newRenderingType = new ViewRenderingType(renderingTypes.getJSONObject(i));
                this.renderingTypes.add(newRenderingType);
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter this view's bundles.
     */
    public List<BundleData> getBundles() {
        return bundle;
    }

    public List<View> getChildren() {
        return children;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public View getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<ViewRenderingType> getRenderingTypes() {
        return renderingTypes;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Same as the three-argument form with change set to false.
     */
    public void setBundles(List<BundleData> bundles, final String cacheLocation) {
        this.setBundles(bundles, cacheLocation, false);
    }

    public void setBundles(List<BundleData> bundles, final String cacheLocation, boolean change) {
        // Copying the list keeps later changes to the caller's list out of this view. The
        // BundleData objects themselves are shared and are updated in place below.
        this.bundle = new ArrayList<>(bundles);

        for (final BundleData bundle : this.bundle) {
            bundle.setIconPath(cacheLocation, change);
            bundle.setState(BundleData.BundleCacheState.CACHED);
        }
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRenderingTypes(ArrayList<ViewRenderingType> renderingTypes) {
        this.renderingTypes = renderingTypes;
    }
}
