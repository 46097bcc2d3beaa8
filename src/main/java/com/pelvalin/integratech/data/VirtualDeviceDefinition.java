package com.pelvalin.integratech.data;

import com.pelvalin.protocol.virt.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The virtual device definitions of a domain, as the REST server lists them: {total, items[{id, name, jid}]}. A
 * definition's parameters come later, over XMPP from its jid.
 */
public class VirtualDeviceDefinition {

    private final ArrayList<VirtualDeviceDefinitionData> virtualDeviceDefinitionData = new ArrayList<>();

    /**
     * A missing items array, or any malformed item, throws JSONException and no object is built.
     */
    public VirtualDeviceDefinition(JSONObject jsonDefinitions) throws JSONException {
        JSONArray items = jsonDefinitions.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            virtualDeviceDefinitionData.add(new VirtualDeviceDefinitionData(items.getJSONObject(i)));
        }
    }

    public ArrayList<VirtualDeviceDefinitionData> getVirtualDeviceDefinitionData() {
        return virtualDeviceDefinitionData;
    }

    public static class VirtualDeviceDefinitionData {
        private final int id;
        private final String name;
        private final String jid;
        private List<Parameter> parameters;

        public VirtualDeviceDefinitionData(JSONObject definition) throws JSONException {
            id = definition.getInt("id");
            name = definition.getString("name");
            jid = definition.getString("jid");
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getJid() {
            return jid;
        }

        /**
         * Null until setParameters has been called.
         */
        public List<Parameter> getParameters() {
            return parameters;
        }

        public void setParameters(List<Parameter> parameters) {
            this.parameters = parameters;
        }
    }
}
