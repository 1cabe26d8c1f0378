// Stand-in for the host application's schema-map helpers, which can't be had here.
package com.brameto.schemamap.helper;

import com.brameto.schema.map.nodes.SMColumn;
import com.brameto.schema.map.nodes.SMNode;
import com.brameto.schema.map.nodes.SMTable;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for schema maps.
 */
public class SchemaMapUtils {

    /** @return one column for each object of the JSON array, with the given definition and table */
    public static List<SMColumn> convertJSONToSMColumns(String json, SMNode definition, SMTable parent) {
        List<SMColumn> columns = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject column = array.getJSONObject(i);
            column.put("definition", new JSONObject(definition.serializeAsJsonDocument()));
            columns.add(new SMColumn(column, parent));
        }
        return columns;
    }
}
