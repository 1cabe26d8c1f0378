// Stand-in for the host application's schema-map node, which can't be had here: it holds the node's JSON.
package com.brameto.schema.map.nodes;

import org.json.JSONObject;

/**
 * A node of a schema map, such as a table, a column or a definition.
 */
public class SMNode {

    protected final JSONObject m_json;

    /** Holds the node's JSON. */
    public SMNode(JSONObject json) {
        m_json = json;
    }

    /** @return the node as JSON */
    public String serializeAsJsonDocument() {
        return m_json.toString();
    }

    /** @return the object under the node's "definition" key, empty where there is none */
    public SMNode getDefinition() {
        JSONObject definition = m_json.optJSONObject("definition");
        return new SMNode(definition == null ? new JSONObject() : definition);
    }
}
