// Stand-in for the host application's API type, which can't be had here.
package com.brameto.liveconnection.api;

import com.brameto.schema.map.nodes.SMSchemaMap;

import java.util.Map;

/**
 * What sampling gives.
 *
 * @param schemaMap the sampled schema map
 * @param tableErrors each failed table's error
 * @param errorMessage the error of sampling as a whole, or null
 */
public record SampleResult(SMSchemaMap schemaMap, Map<String, String> tableErrors, String errorMessage) {
}
