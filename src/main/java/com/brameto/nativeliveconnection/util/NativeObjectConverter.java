package com.brameto.nativeliveconnection.util;

import com.brameto.liveconnection.api.SampleResult;
import com.brameto.liveconnection.api.TableInfo;
import com.brameto.schema.map.nodes.SMSchemaMap;
import com.brameto.schemamap.helper.SchemaMapDeserializer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility to convert SE native type to Java one
 */
public class NativeObjectConverter
{

    /**
     * Converts native sample result object to java one.
     * 
     * @param sampleResult - SESampleResult pointer from cpp-driver
     * @return SampleResult object.
     * @throws Exception
     */
    public static SampleResult convertNativeSESampleResult( final long sampleResult ) throws Exception
    {
        try
        {
            // The schema map arrives from native code as a string and is re-encoded as UTF-8 bytes,
            // the form the deserializer takes.
            final String schemaMap_str = getSchemaMap( sampleResult );
            final byte[] schemaMap_byteArray = schemaMap_str.getBytes( StandardCharsets.UTF_8 );
            final SMSchemaMap schemaMap = SchemaMapDeserializer.deserializeSchemaMap( schemaMap_byteArray );

            final String[] tableErrors_array = getTableErrors( sampleResult );
            final Map<String, String> tableErrors = new HashMap<String, String>();
            // A null array leaves the error map empty rather than failing the conversion.
            if( tableErrors_array != null )
            {
                // Entries come in key/value pairs, so the array length must be even; an odd trailing
                // key would index past the end.
                for( int i = 0; i < tableErrors_array.length; i += 2 )
                {
                    // A repeated table key keeps only its last message, since HashMap.put overwrites.
                    tableErrors.put( tableErrors_array[i], tableErrors_array[i + 1] );
                }
            }

            final String errorMsg = getErrorMessage( sampleResult );

            return new SampleResult( schemaMap, tableErrors, errorMsg );
        }
        finally
        {
            // Runs after every getter, because each one reads from the native object this call
            // frees, and also when the conversion throws, so the object is never leaked.
            releaseSampleResult( sampleResult );
        }
    }


    /**
     * Converts native TableInfo object to Java one.
     * 
     * @param tableInfo - TableInfo pointer from cpp-driver
     * @return Table info
     */
    public static TableInfo convertNativeSETableInfo( final long tableInfo )
    {
        final TableInfo result = new TableInfo( getTableName( tableInfo ),
                                                getSchemaName( tableInfo ),
                                                getCatalogName( tableInfo ) );
        // Release comes only after all three names are copied into the Java object, since the
        // getters read the native object being freed.
        releaseTableInfo( tableInfo );
        return result;
    }


    /**
     * Retrieves schema map from native sample result object.
     * 
     * @param sampleResult - SESampleResult pointer from cpp-driver
     * @return Schema Map
     */
    private static native String getSchemaMap( final long sampleResult );


    /**
     * Retrieves table errors from native sample result object.
     * 
     * @param sampleResult - SESampleResult pointer from cpp-driver library
     * @return Array of table errors, where key located in even positions and corresponding value in odd positions
     */
    private static native String[] getTableErrors( final long sampleResult );


    /**
     * Retrieves error message from native sample result object.
     * 
     * @param sampleResult - SESampleResult pointer from cpp-driver library
     * @return Error message
     */
    private static native String getErrorMessage( final long sampleResult );


    /**
     * Retrieves name of table from native SETableInfo object.
     * 
     * @param tableInfo - SETableInfo pointer from cpp-driver library
     * @return Name of table
     */
    private static native String getTableName( final long tableInfo );


    /**
     * Retrieves name of schema from native SETableInfo object.
     * 
     * @param tableInfo - SETableInfo pointer from cpp-driver library
     * @return Name of schema
     */
    private static native String getSchemaName( final long tableInfo );


    /**
     * Retrieves name of catalog from native SETableInfo object.
     * 
     * @param tableInfo - SETableInfo pointer from cpp-driver library
     * @return Name of catalog
     */
    private static native String getCatalogName( final long tableInfo );


    /**
     * Releases native SETableInfo object.
     * 
     * @param tableInfo - SETableInfo pointer from cpp-driver library
     */
    private static native void releaseTableInfo( final long tableInfo );


    /**
     * Releases native SESampleResult object.
     * 
     * @param sampleResult - SESampleResult pointer from cpp-driver library
     */
    private static native void releaseSampleResult( final long sampleResult );

}
