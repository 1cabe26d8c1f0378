// Stand-in for the host application's API type, which can't be had here: only the members the plug-in implements.
package com.brameto.liveconnection.api;

import java.util.List;

/**
 * Reads the ODBC data sources.
 */
public interface ISEDsnReader {

    /**
     * A data source name and its level.
     */
    class DsnInfo {
        /** The data source name. */
        public String m_dsn;

        /** Whether it is a system DSN rather than a user DSN. */
        public boolean m_isSystemDsn;
    }

    /** Loads the driver manager and the odbcinst library from the given paths. */
    void initialize(String dmLibPath, String odbcInstPath);

    /** Releases what initialize loaded. */
    void close();

    /** @return the path registered for the driver name, or null */
    String convertDriverNameToPath(String driverName);

    /** @return the connection string built from the DSN */
    String getConnectionStringFromDsn(DsnInfo dsn) throws Exception;

    /** @return the user and system DSNs */
    List<DsnInfo> listDataSources();

    /** @return whether the driver library loads */
    boolean testLoadingDriver(String driverPathOrName);
}
