// Stand-in for the host application's schema map, which can't be had here: it holds the map's JSON.
package com.brameto.schema.map.nodes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema map: its version and its tables.
 */
public class SMSchemaMap {

    private final JSONObject m_json;

    /** Holds the map's JSON. */
    public SMSchemaMap(JSONObject json) {
        m_json = json;
    }

    /** @return the map as JSON */
    public String serialize() {
        return m_json.toString();
    }

    /** @return the map's tables */
    public List<SMTable> getTables() {
        List<SMTable> tables = new ArrayList<>();
        JSONArray array = m_json.getJSONArray("tables");
        for (int i = 0; i < array.length(); i++) {
            tables.add(new SMTable(array.getJSONObject(i)));
        }
        return tables;
    }
}
