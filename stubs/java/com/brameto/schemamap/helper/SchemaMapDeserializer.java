// Stand-in for the host application's schema-map reader, which can't be had here.
package com.brameto.schemamap.helper;

import com.brameto.schema.map.nodes.SMSchemaMap;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads schema maps.
 */
public class SchemaMapDeserializer {

    /** @return the schema map in the UTF-8 JSON */
    public static SMSchemaMap deserializeSchemaMap(byte[] json) {
        return new SMSchemaMap(new JSONObject(new String(json, StandardCharsets.UTF_8)));
    }
}
