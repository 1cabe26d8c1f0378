// Stands in for the host application, which can't be had here: it does the host's part of loading the plug-in, and no more.
package com.brameto.liveconnection.host;

import com.brameto.liveconnection.api.ISEDsnReader;
import com.brameto.liveconnection.api.ISEQueryResult;
import com.brameto.liveconnection.api.TableInfo;
import com.brameto.nativeliveconnection.plugin.NativeSEConnection;

import java.util.List;

/**
 * Connects through a DSN, runs each further argument as SQL and prints the tables and the sampled schema map.
 */
public class ExampleHost {

    /**
     * @param args the DSN's name, then SQL statements
     */
    public static void main(String[] args) {
        NativeSEConnection connection = new NativeSEConnection();
        ISEDsnReader dsnReader = connection.getDsnReader();
        dsnReader.initialize("libodbc.so.2", "libodbcinst.so.2");
        int status = 0;
        try {
            ISEDsnReader.DsnInfo dsn = new ISEDsnReader.DsnInfo();
            dsn.m_dsn = args[0];
            for (ISEDsnReader.DsnInfo listed : dsnReader.listDataSources()) {
                System.out.println("DSN: " + listed.m_dsn + (listed.m_isSystemDsn ? " (system)" : " (user)"));
                if (listed.m_dsn.equals(args[0])) {
                    dsn = listed;
                }
            }
            String connectionString = dsnReader.getConnectionStringFromDsn(dsn);
            String driverName = connectionString.replaceAll(".*;Driver=([^;]*);.*", "$1");
            String driverPath = dsnReader.convertDriverNameToPath(driverName);
            System.out.println("Driver " + driverName + " at " + driverPath + " loads: " + dsnReader.testLoadingDriver(driverPath));

            connection.initializeNativeLibrary(driverPath);
            connection.connect(connectionString);
            for (int i = 1; i < args.length; i++) {
                ISEQueryResult result = connection.query(args[i]);
                for (List<String> row = result.fetchRow(); row != null; row = result.fetchRow()) {
                    System.out.println(row);
                }
                result.close();
            }
            for (TableInfo table : connection.getTableInfo()) {
                System.out.println("Table: " + table.getCatalogName() + "." + table.getTableName());
            }
            int samplingMethod = connection.getSupportedSamplingMethods().get(0).second();
            System.out.println(connection.sample(samplingMethod, 1, connection.getDefaultSampleCount()).schemaMap().serialize());
            connection.disconnect();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            status = 1;
        } finally {
            connection.uninitializeNativeLibrary();
            dsnReader.close();
        }
        System.exit(status);
    }
}
