/*
 * Holds one access rule read from JSON: a permission type and optional lists of user names and
 * group names. Each field stays null when its key is absent or JSON null. equals and hashCode
 * cover all three fields, so a null list and an empty list count as different.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permission {

    @Nullable
    private List<String> groups;
    @Nullable
    private PermissionType type;
    @Nullable
    private List<String> users;

    public Permission(JSONObject object) throws JSONException {

        if (!object.isNull("type")) {
            // parsePermission throws IllegalArgumentException for any value other than read, write
            // or admin. That unchecked exception leaves the constructor in place of a
            // JSONException.
            type = PermissionType.parsePermission(object.getString("type"));
        }

        if (!object.isNull("users")) {
            JSONArray usersJson = object.getJSONArray("users");
            users = new ArrayList<>();
            for (int i = 0; i < usersJson.length(); i++) {
                users.add(usersJson.getString(i));
            }
        }

        if (!object.isNull("groups")) {
            JSONArray groupsJson = object.getJSONArray("groups");

            groups = new ArrayList<>();
            for (int i = 0; i < groupsJson.length(); i++) {
                groups.add(groupsJson.getString(i));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        if (groups != null ? !groups.equals(that.groups) : that.groups != null) return false;
        // Enum constants are singletons, so comparing references is enough here, and it also
        // handles null.
        if (type != that.type) return false;
        return users != null ? users.equals(that.users) : that.users == null;

    }

    public List<String> getGroups() {
        return groups;
    }

    public PermissionType getType() {
        return type;
    }

    public List<String> getUsers() {
        return users;
    }

    @Override
    public int hashCode() {
        int result = groups != null ? groups.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (users != null ? users.hashCode() : 0);
        return result;
    }

    public enum PermissionType {
        READ, WRITE, ADMIN;

        /**
         * Matching is case-sensitive, so "Read" is rejected just like an unknown word.
         */
        public static PermissionType parsePermission(String permission) throws IllegalArgumentException {
            switch (permission) {
                case "read":
                    return READ;
                case "write":
                    return WRITE;
                case "admin":
                    return ADMIN;
            }

            throw new IllegalArgumentException();
        }
    }
}
