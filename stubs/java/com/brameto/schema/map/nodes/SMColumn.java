// Stand-in for the host application's schema-map column, which can't be had here.
package com.brameto.schema.map.nodes;

import org.json.JSONObject;

/**
 * A column of a schema map's table.
 */
public class SMColumn extends SMNode {

    private final SMTable m_parent;

    /** Holds the column's JSON and its table. */
    public SMColumn(JSONObject json, SMTable parent) {
        super(json);
        m_parent = parent;
    }

    /** @return the column's table */
    public SMTable getParent() {
        return m_parent;
    }
}
