/*
 * Tests the data-source reader that a NativeSEConnection hands out. JUnit builds a new test
 * instance for each test, so each test gets its own reader: it is initialized before the test and
 * closed after it. The tests cover three things: how DSNs are listed, how connection strings are
 * built at the user and system level, and how driver names are resolved and test-loaded.
 */
package com.brameto.nativeliveconnection.plugin;

import com.brameto.liveconnection.api.ISEDsnReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the ODBC configuration in stubs/odbc, which the build points ODBCSYSINI and ODBCINI at.
 */
class DsnReaderTest {

    private final ISEDsnReader m_reader = new NativeSEConnection().getDsnReader();

    @BeforeEach
    void initialize() {
        // Passes bare library names rather than paths, so the dynamic loader's search path decides
        // which driver manager and odbcinst library are loaded.
        m_reader.initialize("libodbc.so.2", "libodbcinst.so.2");
    }

    @AfterEach
    void close() {
        m_reader.close();
    }

    private static ISEDsnReader.DsnInfo dsn(String name, boolean isSystemDsn) {
        ISEDsnReader.DsnInfo dsn = new ISEDsnReader.DsnInfo();
        dsn.m_dsn = name;
        dsn.m_isSystemDsn = isSystemDsn;
        return dsn;
    }

    @Test
    void listsUserDsnsFirstAndEachNameOnce() {
        // Shared exists at both levels, as the two connection strings below show, yet it is listed
        // once, as a user DSN. User DSNs come before system DSNs.
        assertEquals(List.of("Shared:user", "Sample:system"), m_reader.listDataSources().stream()
            .map(d -> d.m_dsn + (d.m_isSystemDsn ? ":system" : ":user")).collect(Collectors.toList()));
    }

    @Test
    void buildsConnectionStringsAtEachLevel() throws Exception {
        assertEquals("DSN=Shared;Driver=SQLiteStub;Database=target/shared-user.db;",
            m_reader.getConnectionStringFromDsn(dsn("Shared", false)));
        // The same name with m_isSystemDsn set gives a different Database, so the reader reads
        // only the level it is asked for.
        assertEquals("DSN=Shared;Driver=SQLiteStub;Database=target/shared-system.db;",
            m_reader.getConnectionStringFromDsn(dsn("Shared", true)));
        // Sample exists only as a system DSN, so asking for it as a user DSN throws, and the
        // message names the DSN.
        Exception e = assertThrows(Exception.class, () -> m_reader.getConnectionStringFromDsn(dsn("Sample", false)));
        assertTrue(e.getMessage().contains("Sample"), e.getMessage());
    }

    @Test
    void findsAndTestLoadsDrivers() {
        // An unknown driver name gives null rather than throwing.
        assertEquals("target/native/libSQLiteSEDriver.so", m_reader.convertDriverNameToPath("SQLiteStub"));
        assertNull(m_reader.convertDriverNameToPath("NoSuchDriver"));
        // testLoadingDriver takes a registered driver name as well as a path. A path that does not
        // exist gives false rather than an exception.
        assertTrue(m_reader.testLoadingDriver("SQLiteStub"));
        assertFalse(m_reader.testLoadingDriver("target/native/missing.so"));
    }
}
