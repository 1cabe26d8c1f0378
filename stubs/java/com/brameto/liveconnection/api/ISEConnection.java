// Stand-in for the host application's API type, which can't be had here: only the members the plug-in implements.
package com.brameto.liveconnection.api;

import com.brameto.schema.map.nodes.SMColumn;
import com.brameto.schema.map.nodes.SMSchemaMap;
import com.brameto.schema.map.nodes.SMTable;

import java.util.List;
import java.util.Map;

/**
 * A connection that the host opens through a plug-in's driver.
 */
public interface ISEConnection {

    /** Loads the driver library and creates the connection. */
    void initializeNativeLibrary(String pathToDriver) throws Exception;

    /** Releases the connection and the driver library. */
    void uninitializeNativeLibrary();

    /** Connects. */
    void connect(String connectionString) throws Exception;

    /** Disconnects. */
    void disconnect() throws Exception;

    /** Releases the connection. */
    void close();

    /** Runs a query. */
    ISEQueryResult query(String query) throws Exception;

    /** @return the schema map in use */
    SMSchemaMap getActiveSchemaMap() throws Exception;

    /** Sets the schema map in use. */
    void setActiveSchemaMap(SMSchemaMap schemaMap) throws Exception;

    /** Publishes a schema map. */
    void publishSchemaMap(SMSchemaMap schemaMap) throws Exception;

    /** @return whether the connection goes through ODBC */
    boolean isODBCConnection();

    /** @return whether the connection is open */
    boolean isCurrentlyConnected();

    /** Cancels the running query. */
    void cancel();

    /** @return the ODBC data source reader */
    ISEDsnReader getDsnReader();

    /** @return the driver's schema map version */
    String getDriverSMVersion();

    /** @return the pre-connection properties as JSON */
    String getPreConnectionAdvancedProperties();

    /** @return the post-connection properties as JSON */
    String getPostConnectionAdvancedProperties();

    /** @return the tables of the current catalog */
    List<TableInfo> getTableInfo();

    /** Merges pre-connection properties. */
    void setPreConnectionAdvancedProperties(Map<String, String> propertyMap);

    /** Merges post-connection properties. */
    void setPostConnectionAdvancedProperties(Map<String, String> propertyMap);

    /** Merges each table's properties. */
    void setTableSpecificProperties(Map<TableInfo, Map<String, String>> propertyMap);

    /** @return each column flattened into numberToFlatten columns */
    List<SMColumn> getFlattenedColumns(List<SMColumn> columns, int numberToFlatten, SMTable parent) throws Exception;

    /** Samples every table of the current catalog. */
    SampleResult sample(int samplingMethod, int stepCount, int rowCount) throws Exception;

    /** Samples the given tables. */
    SampleResult sample(List<TableInfo> listOfTables, int samplingMethod, int stepCount, int rowCount) throws Exception;

    /** @return the schema map at the driver's version */
    SMSchemaMap upgradeSM(SMSchemaMap schemaMap) throws Exception;

    /** @return the driver's word for a table */
    String getTerminologyForTable();

    /** @return the driver's word for a row */
    String getTerminologyForRow();

    /** @return the driver's word for a catalog */
    String getTerminologyForCatalog();

    /** @return the driver's word for a schema */
    String getTerminologyForSchema();

    /** @return the driver's word for a column */
    String getTerminologyForColumn();

    /** Makes the named catalog the current one. */
    void switchToCatalog(String catalogName) throws Exception;

    /** @return the row count to sample by default */
    int getDefaultSampleCount();

    /** @return the sampling methods */
    List<Pair<String, Integer>> getSupportedSamplingMethods();

    /** @return more driver properties, or null */
    Map<String, String> getAdditionalDriverProperties();

    /** @return the driver's name */
    String getDriverName();

    /** @return the driver's version */
    String getDriverVersion();
}
