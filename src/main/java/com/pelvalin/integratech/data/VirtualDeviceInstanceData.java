/*
 * Describes one virtual device instance. Its id, name, JID and definition id and name come from
 * JSON or from the short constructor. Arguments, state, error flag and definition data start as
 * null or false and are filled in later through setters. Nothing here links definitionId to
 * definitionData; they are set separately.
 */
package com.pelvalin.integratech.data;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualDeviceInstanceData {

    private int id;
    private int definitionId;
    private @Nullable
    ArrayMap<String, Argument> arguments;
    private String definitionName;
    private String name;
    private String jid;
    /**
     * Null until setState is called, including after either constructor.
     */
    private InstanceIQ.State state;
    private boolean error;
    /**
     * Null until setDefinitionData is called.
     */
    private VirtualDeviceDefinition.VirtualDeviceDefinitionData definitionData;

    /**
     * id stays 0, definitionName stays null and error stays false.
     */
    public VirtualDeviceInstanceData(String name, String jid, int definitionId) {
        this.name = name;
        this.jid = jid;
        this.definitionId = definitionId;
    }

    /**
     * isNull is true for a missing key and for JSON null, so either case keeps the default. A
     * present value of the wrong type, for example "id":"abc", throws JSONException to the caller.
     */
    public VirtualDeviceInstanceData(JSONObject dataInstance) throws JSONException {
        if (!dataInstance.isNull("id")) {
            id = dataInstance.getInt("id");
        }
        if (!dataInstance.isNull("name")) {
            name = dataInstance.getString("name");
        }
        if (!dataInstance.isNull("jid")) {
            jid = dataInstance.getString("jid");
        }
        if (!dataInstance.isNull("definition_id")) {
            definitionId = dataInstance.getInt("definition_id");
        }

        if (!dataInstance.isNull("definition_name")) {
            definitionName = dataInstance.getString("definition_name");
        }
    }

    @Nullable
    public ArrayMap<String, Argument> getArguments() {
        return arguments;
    }

    public VirtualDeviceDefinition.VirtualDeviceDefinitionData getDefinitionData() {
        return definitionData;
    }

    public int getDefinitionId() {
        return definitionId;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public int getId() {
        return id;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public InstanceIQ.State getState() {
        return state;
    }

    public boolean isError() {
        return error;
    }

    public void setArguments(ArrayMap<String, Argument> arguments) {
        // Copies the entries into a new ArrayMap, so later changes to the caller's map do not show
        // up here. The Argument objects themselves are shared.
        this.arguments = new ArrayMap<>(arguments);
    }

    public void setDefinitionData(VirtualDeviceDefinition.VirtualDeviceDefinitionData definitionData) {
        this.definitionData = definitionData;
    }

    public void setDefinitionId(int definitionId) {
        this.definitionId = definitionId;
    }

    /**
     * Only stored here, for isError to report; nothing in this class sets it.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(InstanceIQ.State state) {
        this.state = state;
    }
}
