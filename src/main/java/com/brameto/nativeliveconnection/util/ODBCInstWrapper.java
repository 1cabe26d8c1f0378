package com.brameto.nativeliveconnection.util;

import com.brameto.liveconnection.api.ISEDsnReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Java front end to the ODBC installer library: DSN listing, connection-string generation and
 * driver loading all go through the native methods below.
 */
public class ODBCInstWrapper
{

    static
    {
        // Loaded once when the class initializes, so the library is bound before any native method
        // here can run.
        System.loadLibrary( "ODBCInstWrapper" );
    }

    /**
     * Closes resources of the native component.
     * This method is idempotent, and can be called more than once safely.
     */
    public void close()
    {
        // Uninitializes only if this instance initialized it, so repeated calls never tear down
        // the native side twice.
        if( m_isInitialized )
        {
            uninitializeNativeLibrary();
        }

        // Clearing the flag lets a later initialize call start the native library again.
        m_isInitialized = false;
    }


    /**
     * Converts the name of the driver to the corresponding driver path.
     *
     * @param driverName Name of driver
     */
    public String convertDriverNameToPath( final String driverName )
    {
        return nativeConvertDriverNameToPath( driverName );
    }

    /**
     * Destructor to free native library when object is garbage collected.
     */
    @Override
    public void finalize()
    {
        // Runs at garbage collection as a fallback; calling close directly frees the native side
        // sooner.
        close();
    }

    /**
     * Given a Data Source Name (DSN), via native components, fetch the associated connection properties and generate a
     * connection string.
     * 
     * @param dsn
     *        - The DSN to generate a connection string for.
     * @return Generated connection string
     * @throws Exception
     *         - Failure to generate a connection string.
     */
    public String getConnectionStringFromDsn( final ISEDsnReader.DsnInfo dsn ) throws Exception
    {
        // The system flag is passed along, so the native side can look the name up at the matching
        // level.
        return generateConnectionStringFromDsn( dsn.m_dsn, dsn.m_isSystemDsn );
    }


    /**
     * @return List of DSNs at user and system levels.
     */
    public List<ISEDsnReader.DsnInfo> listDataSources()
    {
        final String[] userDsns = listUserDataSources();
        final String[] systemDsns = listSystemDataSources();

        /* We may end up with duplicate entries between the user and system DSNs. In general a user DSN will take
         * precedence in resolution, so we'll eliminate duplicates by eliminating system DSNs matches first. Hence, need
         * LinkedHashSet's remove method */
        final LinkedHashSet<String> userDsnsSet = new LinkedHashSet<>( Arrays.asList( userDsns ) );
        final LinkedHashSet<String> systemDsnsSet = new LinkedHashSet<>( Arrays.asList( systemDsns ) );

        // A name listed at both levels stays only as a user DSN, since user DSNs take precedence.
        // For example, user {A, B} and system {B, C} yield A and B as user entries, then C as
        // system.
        systemDsnsSet.removeAll( userDsnsSet );

        // We prefer all of our lists to be in the same structure, so aggregate our combined list into a list.
        final ArrayList<ISEDsnReader.DsnInfo> result = new ArrayList<>( userDsns.length + systemDsns.length );

        // User entries come first and keep the native listing order, because LinkedHashSet
        // preserves insertion order while dropping repeats within one list.
        for( String dsn : userDsnsSet )
        {
            final ISEDsnReader.DsnInfo dsnInfo = new ISEDsnReader.DsnInfo();
            dsnInfo.m_dsn = dsn;
            dsnInfo.m_isSystemDsn = false;
            result.add( dsnInfo );
        }

        for( String dsn : systemDsnsSet )
        {
            final ISEDsnReader.DsnInfo dsnInfo = new ISEDsnReader.DsnInfo();
            dsnInfo.m_dsn = dsn;
            dsnInfo.m_isSystemDsn = true;
            result.add( dsnInfo );
        }

        return result;
    }

    /**
     * Initializes the native component of this ODBC instance and dynamic lib.
     * 
     * @param dmLibPath
     *        The path to the driver manager.
     * @param odbcInstPath
     *        The path to the odbcinst library.
     */
    public void initialize( final String dmLibPath, final String odbcInstPath )
    {
        // The flag makes repeated initialize calls on the same instance no-ops until close resets
        // it.
        if( !m_isInitialized )
        {
            initializeNativeLibrary( dmLibPath, odbcInstPath );
            m_isInitialized = true;
        }
    }

    /**
     * In ODBC parlance this will make the ODBC driver manager load the library and get some basic information
     * associated with it.
     * 
     * @param driverPathOrName
     *        - The driver path or name to test loading.
     * @return True if succeeded in loading a driver of the given name.
     */
    public boolean testLoadingDriver( final String driverPathOrName )
    {
        return nativeTestLoadingDriver( driverPathOrName );
    }

    //////////////////////////////////// Private Members ////////////////////////////////////

    /**
     * Converts the name of the driver to the corresponding driver file path.
     *
     * @param driverName The name of the driver.
     *
     * @return The corresponding path of the driver.
     *
     */
    private static native String nativeConvertDriverNameToPath( final String driverName );

    /**
     * Given a Data Source Name (DSN), via native components, fetch the associated connection properties and generate a
     * connection string.
     * 
     * @param dsn
     *        - The DSN to generate a connection string for
     * @param isSystemDsn
     *        - Whether the DSN is a system DSN
     * @return generated connection string
     */
    private static native String generateConnectionStringFromDsn( final String dsn, final boolean isSystemDsn );


    /**
     * Initializes the ODBC native component and dynamic lib
     * 
     * @param dmLibPath
     *        The path to the driver manager.
     * @param odbcInstPath
     *        The path to the odbcinst library.
     */
    private static native void initializeNativeLibrary( final String dmLibPath, final String odbcInstPath );


    /**
     * @return An array of system data source names.
     */
    private static native String[] listSystemDataSources();


    /**
     * @return An array of user data source names.
     */
    private static native String[] listUserDataSources();


    /**
     * In ODBC parlance this will make the ODBC driver manager load the library and get some basic information
     * associated with it.
     * 
     * @param driverPathOrName
     *        - The driver path or name to test loading.
     * @return Whether the driver dynamic library loaded without issue.
     */
    private static native boolean nativeTestLoadingDriver( final String driverPathOrName );


    /**
     * Uninitializes the ODBC native component.
     */
    private static native void uninitializeNativeLibrary();

    /**
     * Flag that states whether this object has been initialized or not.
     */
    private boolean m_isInitialized = false;

}
