// Stand-in for the host application's schema-map table, which can't be had here.
package com.brameto.schema.map.nodes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a schema map.
 */
public class SMTable extends SMNode {

    /** Holds the table's JSON. */
    public SMTable(JSONObject json) {
        super(json);
    }

    /** @return the table's columns */
    public List<SMColumn> getColumns() {
        List<SMColumn> columns = new ArrayList<>();
        JSONArray array = m_json.getJSONArray("columns");
        for (int i = 0; i < array.length(); i++) {
            columns.add(new SMColumn(array.getJSONObject(i), this));
        }
        return columns;
    }
}
