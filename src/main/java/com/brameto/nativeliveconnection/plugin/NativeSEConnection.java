/*
 * Bridges a connection interface to a native JNI library by holding two opaque handles, one for
 * the loaded driver library and one for a native connection object, and passing them to static
 * native methods. initializeNativeLibrary must run first because it sets both handles, and
 * uninitializeNativeLibrary releases the connection before unloading the library. Most calls are
 * bracketed by clearErrors and checkErrors, which read a process-wide last-error string on the
 * native side and turn a non-null one into an Exception. Data crosses the boundary as JSON strings
 * (schema maps and columns), as further native handles converted by NativeObjectConverter or
 * NativeSEQueryResult, or as flat string arrays of alternating keys and values.
 */
package com.brameto.nativeliveconnection.plugin;

import com.brameto.liveconnection.api.ISEConnection;
import com.brameto.liveconnection.api.ISEDsnReader;
import com.brameto.liveconnection.api.ISEQueryResult;
import com.brameto.liveconnection.api.Pair;
import com.brameto.liveconnection.api.SampleResult;
import com.brameto.liveconnection.api.TableInfo;
import com.brameto.nativeliveconnection.util.NativeObjectConverter;
import com.brameto.schema.map.nodes.SMColumn;
import com.brameto.schema.map.nodes.SMSchemaMap;
import com.brameto.schema.map.nodes.SMTable;
import com.brameto.schemamap.helper.SchemaMapDeserializer;
import com.brameto.schemamap.helper.SchemaMapUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSEConnection implements ISEConnection {

    static {
        // Loaded once when the class is initialised, so every native method below is bound before
        // any instance method can run.
        System.loadLibrary("JNIShim");
    }

    //Handle to the native library that is used to initialize/uninitialize the native driver
    private long m_nativeLibRef;

    //Handle to the native connection
    private long m_connectionRef;

    /**
     * Created lazily by getDsnReader and independent of both native handles.
     */
    private DsnReader m_dsnReader;

    public long getConnectionRef() {
        return m_connectionRef;
    }

    @Override
    public void connect(String connectionString) throws Exception {
        // Java checks assert only when assertions are enabled, so without them a zero handle is
        // not stopped here.
        assert (m_connectionRef != 0);
        // The native error string is global, so it is cleared first to keep an error left by an
        // earlier call from being reported as this call's failure.
        clearErrors();
        connect(m_connectionRef, connectionString);
        checkErrors();
    }

    @Override
    public void disconnect() throws Exception {
        // A zero handle means the connection was never created or has already been released, and
        // disconnect then does nothing.
        if (m_connectionRef != 0) {
            clearErrors();
            disconnect(m_connectionRef);
            checkErrors();
        }
    }

    @Override
    public void close() {
        // Zeroing the handle after release makes a second close a no-op and lets disconnect and
        // uninitializeNativeLibrary see that the connection is gone.
        if (m_connectionRef != 0) {
            release(m_connectionRef);
            m_connectionRef = 0;
        }
    }

    @Override
    public ISEQueryResult query(String query) throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        // The returned handle is owned by the NativeSEQueryResult built below, which must be
        // closed to release it.
        long queryResult = query(m_connectionRef, query);
        checkErrors();
        return (new NativeSEQueryResult(queryResult));
    }

    @Override
    public SMSchemaMap getActiveSchemaMap() throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        String schemaMapJSON = getActiveSchemaMap(m_connectionRef);
        checkErrors();
        // The native side returns the map as a JSON string, which is encoded to UTF-8 bytes
        // because the deserializer takes bytes.
        return SchemaMapDeserializer.deserializeSchemaMap(schemaMapJSON.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setActiveSchemaMap(SMSchemaMap schemaMap) throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        // The schema map is serialized to JSON before crossing into native code; publishSchemaMap
        // below passes its map the same way.
        setActiveSchemaMap(m_connectionRef, schemaMap.serialize());
        checkErrors();
    }

    @Override
    public void publishSchemaMap(SMSchemaMap schemaMap) throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        publishSchemaMap(m_connectionRef, schemaMap.serialize());
        checkErrors();
    }

    @Override
    public boolean isODBCConnection() {
        return true;
    }

    @Override
    public boolean isCurrentlyConnected() {
        assert (m_connectionRef != 0);
        // Reports not connected when no driver library is loaded, without passing the connection
        // handle to native code.
        if (m_nativeLibRef == 0) {
            return false;
        }
        return isCurrentlyConnected(m_connectionRef);
    }

    @Override
    public void cancel() {
        assert (m_connectionRef != 0);
        cancel(m_connectionRef);
    }

    @Override
    public ISEDsnReader getDsnReader() {
        // Built on first request and then reused, so every caller gets the same reader.
        if (m_dsnReader == null) {
            m_dsnReader = new DsnReader();
        }

        return m_dsnReader;
    }

    @Override
    public String getDriverSMVersion() {
        assert (0 != m_connectionRef);
        return getDriverSMVersion(m_connectionRef);
    }

    @Override
    public String getPreConnectionAdvancedProperties() {
        assert(m_connectionRef != 0);
        return getPreConnectionAdvancedProperties(m_connectionRef);
    }

    @Override
    public String getPostConnectionAdvancedProperties() {
        assert(m_connectionRef != 0);
        return getPostConnectionAdvancedProperties(m_connectionRef);
    }

    @Override
    public List<TableInfo> getTableInfo() {
        assert(m_connectionRef != 0);


        // Each element is a native handle that the converter turns into a TableInfo, keeping the
        // array's order.
        long [] tableInfoArray = getTableInfo(m_connectionRef);

        List<TableInfo> tableInfoList = new ArrayList<TableInfo>();

        for (int i = 0; i < tableInfoArray.length; i++) {
            tableInfoList.add(NativeObjectConverter.convertNativeSETableInfo(tableInfoArray[i]));
        }


        return tableInfoList;
    }

    @Override
    public void setPreConnectionAdvancedProperties(Map<String, String> propertyMap) {
        assert(m_connectionRef != 0);

        // Flattens the map into alternating key and value slots, so the array is twice the map
        // size; for example a map of a=1 and b=2 becomes a, 1, b, 2 in the map's iteration order,
        // and an empty map sends an empty array.
        String [] properties = new String[2*propertyMap.size()];
        int i = 0;
        for (Map.Entry<String, String> propEntry : propertyMap.entrySet()) {
            properties[i] = propEntry.getKey();
            properties[i + 1] = propEntry.getValue();
            i += 2;
        }

        setPreConnectionAdvancedProperties(m_connectionRef, properties);
    }

    @Override
    public void setPostConnectionAdvancedProperties(Map<String, String> propertyMap) {
        assert(m_connectionRef != 0);

        // Uses the same key/value flattening as the pre-connection setter above.
        String[] properties = new String[2*propertyMap.size()];
        int i = 0;
        for (Map.Entry<String, String> propEntry : propertyMap.entrySet()) {
            properties[i] = propEntry.getKey();
            properties[i + 1] = propEntry.getValue();
            i += 2;
        }

        setPostConnectionAdvancedProperties(m_connectionRef, properties);
    }

    @Override
    public void setTableSpecificProperties(Map<TableInfo, Map<String, String>> propertyMap) {
        assert(m_connectionRef != 0);

        // Makes one native call per table, passing that table's catalog, schema and table names
        // and its own flattened properties; an empty map makes no calls.
        for (Map.Entry<TableInfo, Map<String, String>> entry : propertyMap.entrySet()) {
            String [] properties = new String[2*entry.getValue().size()];
            int i = 0;
            for (Map.Entry<String, String> propEntry : entry.getValue().entrySet()) {
                properties[i] = propEntry.getKey();
                properties[i + 1] = propEntry.getValue();
                i += 2;
            }
            setTableSpecificProperties(m_connectionRef, entry.getKey().getCatalogName(), entry.getKey().getSchemaName(), entry.getKey().getTableName(), properties);
        }
    }

    @Override
    public List<SMColumn> getFlattenedColumns(List<SMColumn> columns, int numberToFlatten, SMTable parent) throws Exception {
        assert(m_connectionRef != 0);

        // Each column is sent as its own JSON document, in list order.
        String[] nativeColumns = new String[columns.size()];

        for (int i = 0; i < columns.size(); i++)
        {
            nativeColumns[i] = columns.get(i).serializeAsJsonDocument();
        }

        clearErrors();
        // The first column's parent stands for the parent of all columns, so the list must not be
        // empty; columns.get(0) throws IndexOutOfBoundsException on an empty list.
        String flattenedColumnsJSON = getFlattenedColumns(m_connectionRef, parent.getDefinition().serializeAsJsonDocument(), nativeColumns, numberToFlatten, parent.serializeAsJsonDocument(), columns.get(0).getParent().serializeAsJsonDocument());
        checkErrors();
        // The JSON result is turned back into columns using the first column's definition and the
        // given parent table.
        return SchemaMapUtils.convertJSONToSMColumns(flattenedColumnsJSON, columns.get(0).getDefinition(), parent);
    }

    @Override
    public SampleResult sample(int samplingMethod, int stepCount, int rowCount) throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        long nativeSampleResult = sample(m_connectionRef, samplingMethod, stepCount, rowCount);
        checkErrors();
        return (NativeObjectConverter.convertNativeSESampleResult(nativeSampleResult));
    }

    @Override
    public SampleResult sample(List<TableInfo> listOfTables, int samplingMethod, int stepCount,
                               int rowCount) throws Exception {

        assert (m_connectionRef != 0);

        // Rejects an empty list before any native call.
        if (listOfTables.isEmpty()) {
            throw new Exception("Must sample at least one table.");
        }

        // Three parallel arrays share one index per table, so catalogNames[i], schemaNames[i] and
        // tableNames[i] describe the same table.
        String [] tableNames = new String[listOfTables.size()];
        String [] schemaNames = new String[listOfTables.size()];
        String [] catalogNames = new String[listOfTables.size()];
        for (int i = 0; i < listOfTables.size(); i++) {
            tableNames[i] = listOfTables.get(i).getTableName();
            schemaNames[i] = listOfTables.get(i).getSchemaName();
            catalogNames[i] = listOfTables.get(i).getCatalogName();
        }

        clearErrors();
        long nativeSampleResult = sample(m_connectionRef, catalogNames, schemaNames, tableNames, samplingMethod, stepCount, rowCount);
        checkErrors();
        return (NativeObjectConverter.convertNativeSESampleResult(nativeSampleResult));
    }

    @Override
    public SMSchemaMap upgradeSM(SMSchemaMap schemaMap) throws Exception {
        assert (m_connectionRef != 0);
        clearErrors();
        String schemaMapJSON = upgradeSM(m_connectionRef, schemaMap.serialize());
        checkErrors();
        return SchemaMapDeserializer.deserializeSchemaMap(schemaMapJSON.getBytes(StandardCharsets.UTF_8));
    }

    //this is the name to be used for table, catalog, schema and column -- this is used to populate the text for the UI
    @Override
    public String getTerminologyForTable() {
        assert(m_connectionRef != 0);
        return getTerminologyForTable(m_connectionRef);
    }

    @Override
    public String getTerminologyForRow() {
        assert(m_connectionRef != 0);
        return getTerminologyForRow(m_connectionRef);
    }

    @Override
    public String getTerminologyForCatalog() {
        assert(m_connectionRef != 0);
        return getTerminologyForCatalog(m_connectionRef);
    }

    @Override
    public String getTerminologyForSchema() {
        assert(m_connectionRef != 0);
        return getTerminologyForSchema(m_connectionRef);
    }

    @Override
    public String getTerminologyForColumn() {
        assert(m_connectionRef != 0);
        return getTerminologyForColumn(m_connectionRef);
    }

    @Override
    public void switchToCatalog(String catalogName) throws Exception {
        assert(m_connectionRef != 0);
        clearErrors();
        switchToCatalog(m_connectionRef, catalogName);
        checkErrors();
    }

    @Override
    public int getDefaultSampleCount() {
        assert (m_connectionRef != 0);
        return getDefaultSampleCount(m_connectionRef);
    }

    @Override
    public List<Pair<String, Integer>> getSupportedSamplingMethods() {
        assert (m_connectionRef != 0);

        // Native side returns name/value pairs flattened into one array
        String[] methodsAsStrings = getSupportedSamplingMethods(m_connectionRef);
        assert (methodsAsStrings.length % 2 == 0);

        // Do this instead of .toList so we know we have exactly the capacity we need
        ArrayList<Pair<String, Integer>> methods = new ArrayList<>(methodsAsStrings.length / 2);

        // Each step reads a name and the number after it; for example A, 1, B, 2 becomes the pairs
        // (A, 1) and (B, 2), and a value that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        for (int i = 0; i < methodsAsStrings.length; i += 2) {
            methods.add(new Pair<String,Integer> (methodsAsStrings[i], Integer.valueOf(methodsAsStrings[i+1])));
        }

        return methods;
    }

    @Override
    public Map<String, String> getAdditionalDriverProperties() {
        assert (m_connectionRef != 0);
        String[] drvPropertiesArray = getAdditionalDriverProperties(m_connectionRef);
        // Callers must tell null, meaning the driver gave no properties, apart from an empty map.
        if (drvPropertiesArray == null) {
            // No additional properties were provided by the driver
            return null;
        } else {
            Map<String, String> drvProperties = new HashMap<>();
            // Reads alternating keys and values; if a key repeats, HashMap keeps the later value.
            for (int i = 0; i < drvPropertiesArray.length; i += 2) {
                drvProperties.put(drvPropertiesArray[i], drvPropertiesArray[i+1]);
            }
            return drvProperties;
        }
    }

    @Override
    public String getDriverName() {
        assert (m_connectionRef != 0);
        return getDriverName(m_connectionRef);
    }

    @Override
    public String getDriverVersion() {
        assert (m_connectionRef != 0);
        return getDriverVersion(m_connectionRef);
    }

    @Override
    public void initializeNativeLibrary(String pathToDriver) throws Exception {
        // Load the driver library from the specified path or name.

        clearErrors();
        // The library is loaded before the connection is created; if loading reports an error,
        // checkErrors throws and no connection handle is created.
        m_nativeLibRef = initializeLibrary(pathToDriver);
        checkErrors();

        // Initialize the ODBC Native connection before returning.

        clearErrors();
        // Sets the connection handle that every other instance method needs.
        m_connectionRef = nativeSEConnection();
        checkErrors();
    }

    @Override
    public void uninitializeNativeLibrary() {
        // Does nothing when no library is loaded, so repeated calls are safe.
        if(m_nativeLibRef != 0) {
            // The connection is released first because it was created after the library and
            // belongs to it.
            close();
            uninitializeLibrary(m_nativeLibRef);
            m_nativeLibRef = 0;
        }

    }

    /**
     * Static and shared with NativeSEQueryResult, because the native side keeps a single
     * last-error string rather than one per connection.
     */
    public static void checkErrors() throws Exception {
        String lastError = getLastErrorString();

        if (lastError != null) {
            throw new Exception(lastError);
        }
    }

    public static void clearErrors() {
        clearLastErrorString();
    }

    //ISEConnection methods

    private static native long nativeSEConnection();

    /**
     * Native methods take the connection handle as a long rather than using instance state, so the
     * Java object only stores the handle.
     */
    private static native void connect(long connectionRef, String connectionString);

    private static native void disconnect(long connectionRef);

    /**
     * Returns a handle to a native query result, which NativeSEQueryResult wraps.
     */
    private static native long query(long connectionRef, String query);

    private static native String getActiveSchemaMap(long connectionRef);

    private static native void setActiveSchemaMap(long connectionRef, String schemaMapJson);

    private static native void publishSchemaMap(long connectionRef, String schemaMapJson);

    private static native long[] getOptionalProperties(long connectionRef);

    private static native boolean isCurrentlyConnected(long connectionRef);

    private static native String getDriverSMVersion(long connectionRef);

    private static native void cancel(long connectionRef);

    private static native String getPreConnectionAdvancedProperties(long connectionRef);

    private static native String getPostConnectionAdvancedProperties(long connectionRef);

    /**
     * Returns one native handle per table for NativeObjectConverter to read.
     */
    private static native long[] getTableInfo(long connectionRef);

    private static native String getFlattenedColumns(long connectionRef, String parentDefinitionJson, String[] columnJsons, int numberToFlatten, String parentJson, String parentOfColumnsJson);

    private static native long sample(long connectionRef, int samplingMethod, int stepCount, int rowCount);

    /**
     * The three name arrays must have the same length and be aligned by index.
     */
    private static native long sample(long connectionRef, String[] catalogNames, String [] schemaNames, String[] tableNames, int samplingMethod, int stepCount, int rowCount);

    private static native String upgradeSM(long connectionRef, String schemaMapJson);

    private static native String[] getAdditionalDriverProperties(long connectionRef);

    private static native String getDriverName(long connectionRef);

    private static native String getDriverVersion(long connectionRef);

    private static native void setPreConnectionAdvancedProperties(long connectionRef, String [] propertyMap);

    private static native void setPostConnectionAdvancedProperties(long connectionRef, String [] propertyMap);

    private static native void setTableSpecificProperties(long connectionRef, String catalogName, String schemaName, String tableName, String[] propertyMap);

    //this is the name to be used for table, catalog, schema and column -- this is used to populate the text for the UI
    private static native String getTerminologyForTable(long connectionRef);

    private static native String getTerminologyForRow(long connectionRef);

    private static native String getTerminologyForCatalog(long connectionRef);

    private static native String getTerminologyForSchema(long connectionRef);

    private static native String getTerminologyForColumn(long connectionRef);

    private static native void switchToCatalog(long connectionRef, String catalogName);

    private static native int getDefaultSampleCount(long connectionRef);

    private static native String[] getSupportedSamplingMethods(long connectionRef);

    /**
     * Returns the library handle kept in m_nativeLibRef and later passed to uninitializeLibrary.
     */
    private static native long initializeLibrary(String pathToDriver);
    
    private static native void uninitializeLibrary(long nativeLibRef);
    
    /**
     * Returns null when no error has been recorded since the last clear.
     */
    private static native String getLastErrorString();

    private static native void clearLastErrorString();

    /**
     * Frees the native connection object; the handle must not be used afterwards.
     */
    private static native void release(long connectionRef);
}
