package com.pelvalin.integratech.rest;

import org.json.JSONObject;

/**
 * A workflow member of a bundle, kept as the server sent it; two are equal when their JSON is.
 */
public class Workflow {

    private final String json;

    public Workflow(JSONObject jsonObject) {
        this.json = jsonObject.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Workflow && json.equals(((Workflow) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
