// Stand-in for the host application's API type, which can't be had here.
package com.brameto.liveconnection.api;

/**
 * A table's name, schema and catalog.
 */
public class TableInfo {

    private final String m_tableName;
    private final String m_schemaName;
    private final String m_catalogName;

    /** Holds the names. */
    public TableInfo(String tableName, String schemaName, String catalogName) {
        m_tableName = tableName;
        m_schemaName = schemaName;
        m_catalogName = catalogName;
    }

    /** @return the table's name */
    public String getTableName() {
        return m_tableName;
    }

    /** @return the schema's name */
    public String getSchemaName() {
        return m_schemaName;
    }

    /** @return the catalog's name */
    public String getCatalogName() {
        return m_catalogName;
    }
}
