/*
 * Adapts the DSN-reader interface by forwarding every call unchanged to one ODBCInstWrapper that
 * each DsnReader creates for itself; the reader adds no state or logic of its own.
 */
package com.brameto.nativeliveconnection.plugin;

import com.brameto.liveconnection.api.ISEDsnReader;
import com.brameto.nativeliveconnection.util.ODBCInstWrapper;

import java.util.List;

public class DsnReader implements ISEDsnReader {

    /**
     * Created along with the reader and used for its whole life, so every method below works on
     * the same wrapper instance.
     */
    private ODBCInstWrapper m_odbcInstWrapper = new ODBCInstWrapper();

    @Override
    public void close() {
        m_odbcInstWrapper.close();
    }

    @Override
    public String convertDriverNameToPath(String driverName) {
        return m_odbcInstWrapper.convertDriverNameToPath(driverName);
    }

    @Override
    public String getConnectionStringFromDsn(DsnInfo dsn) throws Exception {
        return m_odbcInstWrapper.getConnectionStringFromDsn(dsn);
    }

    @Override
    public List<DsnInfo> listDataSources() {
        return m_odbcInstWrapper.listDataSources();
    }
    
    @Override
    public void initialize(String dmLibPath, String odbcInstPath) {
        m_odbcInstWrapper.initialize(dmLibPath, odbcInstPath);
    }

    @Override
    public boolean testLoadingDriver(String driverPathOrName) {
        return m_odbcInstWrapper.testLoadingDriver(driverPathOrName);
    }
}
