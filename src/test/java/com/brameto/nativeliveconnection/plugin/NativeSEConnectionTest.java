/*
 * Runs NativeSEConnection end to end against the SQLite-backed driver library in target/native.
 * Each test uses a fresh database file in its own temporary directory. Before each test the
 * library is loaded, a connection is opened by its Database key, and two tables are created:
 * people, with two rows where the second name is NULL, and mixed, with one column of declared type
 * CUSTOM holding NULL, 1.5 and 'x'. After each test the library is unloaded. Helpers reduce
 * schema-map nodes to "name:type" strings taken from their JSON, so assertions compare plain
 * lists.
 */
package com.brameto.nativeliveconnection.plugin;

import com.brameto.liveconnection.api.ISEQueryResult;
import com.brameto.liveconnection.api.SampleResult;
import com.brameto.liveconnection.api.TableInfo;
import com.brameto.schema.map.nodes.SMColumn;
import com.brameto.schema.map.nodes.SMNode;
import com.brameto.schema.map.nodes.SMTable;
import com.brameto.schemamap.helper.SchemaMapDeserializer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class NativeSEConnectionTest {

    private static final String DRIVER = Path.of("target/native/libSQLiteSEDriver.so").toAbsolutePath().toString();

    @TempDir
    Path m_dir;

    private String m_database;
    /**
     * A new instance for every test, since JUnit creates the test object anew for each test
     * method.
     */
    private NativeSEConnection m_connection = new NativeSEConnection();

    @BeforeEach
    void connect() throws Exception {
        m_database = m_dir.resolve("test.db").toString();
        m_connection.initializeNativeLibrary(DRIVER);
        m_connection.connect("Database=" + m_database);
        for (String sql : List.of("CREATE TABLE people(id INTEGER, name TEXT)", "INSERT INTO people VALUES (1, 'Ada'), (2, NULL)",
                                  "CREATE TABLE mixed(v CUSTOM)", "INSERT INTO mixed VALUES (NULL), (1.5), ('x')")) {
            // Each statement's result is closed even though it has no rows, so nothing stays open
            // while the next statement runs.
            m_connection.query(sql).close();
        }
    }

    @AfterEach
    void close() {
        // This is the only teardown step, including after tests that have already disconnected.
        m_connection.uninitializeNativeLibrary();
    }

    /**
     * Accepts any Exception type and checks only that its message contains messagePart. The full
     * message becomes the failure text.
     */
    private static void assertFails(String messagePart, Executable call) {
        String message = assertThrows(Exception.class, call).getMessage();
        assertTrue(message.contains(messagePart), message);
    }

    /**
     * optString gives "" when a node has no type, so a table comes out as "people:".
     */
    private static List<String> names(List<? extends SMNode> nodes) {
        return nodes.stream().map(node -> new JSONObject(node.serializeAsJsonDocument()))
            .map(node -> node.getString("name") + ":" + node.optString("type")).collect(Collectors.toList());
    }

    /**
     * Returns the first sampled table, so callers pass a single table.
     */
    private SMTable sampledTable(List<TableInfo> tables, int method, int stepCount, int rowCount) throws Exception {
        return m_connection.sample(tables, method, stepCount, rowCount).schemaMap().getTables().get(0);
    }

    @Test
    void connectsAndDisconnects() throws Exception {
        assertTrue(m_connection.isCurrentlyConnected());
        m_connection.disconnect();
        assertFalse(m_connection.isCurrentlyConnected());
        // The key matches as "DATABASE" too, and the unknown Other key is ignored; connecting
        // again after a disconnect works.
        m_connection.connect("Other=ignored;DATABASE=" + m_database);
        assertTrue(m_connection.isCurrentlyConnected());
        // With no Database key at all the connect fails, and the message names the missing key.
        assertFails("Database", () -> m_connection.connect("Other=1"));
    }

    @Test
    void queriesRows() throws Exception {
        ISEQueryResult result = m_connection.query("SELECT id, name FROM people ORDER BY id");
        assertEquals(List.of("1", "Ada"), result.fetchRow());
        assertEquals(Arrays.asList("2", null), result.fetchRow());
        // Past the last row, fetchRow keeps returning null instead of throwing.
        assertNull(result.fetchRow());
        assertNull(result.fetchRow());
        result.close();
        assertFails("syntax error", () -> m_connection.query("SELEC 1"));
    }

    @Test
    void cancelFailsTheNextFetch() throws Exception {
        // The cross join gives 2 × 3 = 6 rows, so rows are still pending when cancel runs.
        ISEQueryResult result = m_connection.query("SELECT * FROM people, mixed");
        assertNotNull(result.fetchRow());
        m_connection.cancel();
        // Cancelling does not close the result: the next fetch throws a message containing
        // "interrupt", and close is still called afterwards.
        assertFails("interrupt", result::fetchRow);
        result.close();
    }

    @Test
    void listsTablesAndSwitchesCatalog() throws Exception {
        // The tables come back sorted by name in the main catalog.
        assertEquals(List.of("main.mixed", "main.people"), m_connection.getTableInfo().stream()
            .map(table -> table.getCatalogName() + "." + table.getTableName()).collect(Collectors.toList()));
        // A TEMP table lands in SQLite's temp schema. After switching there, only that table is
        // listed.
        m_connection.query("CREATE TEMP TABLE scratch(x)").close();
        m_connection.switchToCatalog("temp");
        assertEquals(List.of("scratch"), m_connection.getTableInfo().stream().map(TableInfo::getTableName)
            .collect(Collectors.toList()));
        assertFails("nowhere", () -> m_connection.switchToCatalog("nowhere"));
    }

    @Test
    void samplesAllOrChosenTables() throws Exception {
        // This overload samples every table of the current catalog. Method 0, step 1 and up to 100
        // rows read every row here.
        SampleResult all = m_connection.sample(0, 1, 100);
        assertEquals(List.of("mixed:", "people:"), names(all.schemaMap().getTables()));
        assertEquals(List.of("id:INTEGER", "name:TEXT"), names(all.schemaMap().getTables().get(1).getColumns()));
        assertTrue(all.tableErrors().isEmpty());
        assertNull(all.errorMessage());

        // The table named missing does not fail the whole call: people is still sampled, and the
        // error is keyed by the bare table name.
        SampleResult some = m_connection.sample(List.of(new TableInfo("people", "", "main"),
                                                        new TableInfo("missing", "", "main")), 1, 1, 100);
        assertEquals(List.of("people:"), names(some.schemaMap().getTables()));
        assertEquals(Map.of("missing", "No such table: main.missing"), some.tableErrors());

        // An empty table list throws. An unknown method instead comes back as a result whose
        // errorMessage is set.
        assertFails("Must sample at least one table.", () -> m_connection.sample(List.of(), 0, 1, 100));
        assertEquals("Unknown sampling method: 7", m_connection.sample(7, 1, 100).errorMessage());
    }

    @Test
    void sampledTypesFollowMethodStepAndRowCount() throws Exception {
        // mixed holds NULL, 1.5 and 'x' in rowid order; a column with only nulls sampled keeps its declared type.
        List<TableInfo> mixed = List.of(new TableInfo("mixed", "", "main"));
        // Trace: forward with one row reads only NULL, so CUSTOM stays. All rows read NULL, 1.5
        // and 'x' and give REAL. Step 2 reads NULL and 'x' and gives TEXT. Backward with one row
        // reads 'x' and gives TEXT.
        assertEquals(List.of("v:CUSTOM"), names(sampledTable(mixed, 0, 1, 1).getColumns()));
        assertEquals(List.of("v:REAL"), names(sampledTable(mixed, 0, 1, 100).getColumns()));
        assertEquals(List.of("v:TEXT"), names(sampledTable(mixed, 0, 2, 100).getColumns()));
        assertEquals(List.of("v:TEXT"), names(sampledTable(mixed, 1, 1, 1).getColumns()));
    }

    @Test
    void keepsAndPublishesSchemaMaps() throws Exception {
        // Before anything is set, the active map is an empty version-2 map.
        assertEquals("{\"tables\":[],\"version\":2}", m_connection.getActiveSchemaMap().serialize());
        String sampled = m_connection.sample(0, 1, 100).schemaMap().serialize();
        // The map is read back from its own JSON, and the set map then serializes exactly as
        // sampled.
        m_connection.setActiveSchemaMap(SchemaMapDeserializer.deserializeSchemaMap(sampled.getBytes(StandardCharsets.UTF_8)));
        assertEquals(sampled, m_connection.getActiveSchemaMap().serialize());

        // After publishing, a second connection to the same file gets the map as its active map
        // once it connects, so the published map outlives this connection.
        m_connection.publishSchemaMap(m_connection.getActiveSchemaMap());
        NativeSEConnection other = new NativeSEConnection();
        other.initializeNativeLibrary(DRIVER);
        other.connect("Database=" + m_database);
        assertEquals(sampled, other.getActiveSchemaMap().serialize());
        other.uninitializeNativeLibrary();
    }

    @Test
    void upgradesOlderSchemaMapsOnly() throws Exception {
        // Version 1 is raised to 2, the value getDriverSMVersion reports. A version above it fails
        // with a message containing "newer".
        byte[] older = "{\"version\":1,\"tables\":[]}".getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"tables\":[],\"version\":2}",
                     m_connection.upgradeSM(SchemaMapDeserializer.deserializeSchemaMap(older)).serialize());
        byte[] newer = "{\"version\":3,\"tables\":[]}".getBytes(StandardCharsets.UTF_8);
        assertFails("newer", () -> m_connection.upgradeSM(SchemaMapDeserializer.deserializeSchemaMap(newer)));
    }

    @Test
    void flattensColumns() throws Exception {
        SMTable people = sampledTable(List.of(new TableInfo("people", "", "main")), 0, 1, 100);
        // With 2, each column becomes name_0 and name_1 with its type kept, in column order, and
        // every result has the given table as its parent.
        List<SMColumn> flattened = m_connection.getFlattenedColumns(people.getColumns(), 2, people);
        assertEquals(List.of("id_0:INTEGER", "id_1:INTEGER", "name_0:TEXT", "name_1:TEXT"), names(flattened));
        assertSame(people, flattened.get(3).getParent());
        // A column whose JSON has no name fails.
        assertFails("'name' not found", () -> m_connection.getFlattenedColumns(List.of(new SMColumn(new JSONObject(), people)), 2, people));
    }

    @Test
    void keepsAdvancedAndTableSpecificProperties() throws Exception {
        m_connection.disconnect();
        // The second call adds Mode without dropping Database, and connect("") then takes the
        // database from these properties.
        m_connection.setPreConnectionAdvancedProperties(Map.of("Database", m_database));
        m_connection.setPreConnectionAdvancedProperties(Map.of("Mode", "fast"));
        m_connection.connect("");
        assertEquals(Map.of("Database", m_database, "Mode", "fast"),
                     new JSONObject(m_connection.getPreConnectionAdvancedProperties()).toMap());
        m_connection.setPostConnectionAdvancedProperties(Map.of("Fetch", "10"));
        assertEquals("{\"Fetch\":\"10\"}", m_connection.getPostConnectionAdvancedProperties());

        TableInfo people = new TableInfo("people", "", "main");
        // Properties keyed by the same TableInfo instance appear under "properties" in that
        // table's sampled JSON.
        m_connection.setTableSpecificProperties(Map.of(people, Map.of("key", "value")));
        JSONObject sampled = new JSONObject(sampledTable(List.of(people), 0, 1, 100).serializeAsJsonDocument());
        assertEquals("{\"key\":\"value\"}", sampled.getJSONObject("properties").toString());
    }

    @Test
    void reportsDriverFacts() {
        assertEquals("2", m_connection.getDriverSMVersion());
        assertEquals(List.of("Table", "Row", "Database", "Schema", "Column"),
                     List.of(m_connection.getTerminologyForTable(), m_connection.getTerminologyForRow(),
                             m_connection.getTerminologyForCatalog(), m_connection.getTerminologyForSchema(),
                             m_connection.getTerminologyForColumn()));
        assertEquals(100, m_connection.getDefaultSampleCount());
        // The order and numbers match the methods 0 (forward) and 1 (backward) used in the
        // sampling tests.
        assertEquals(List.of("Forward=0", "Backward=1"), m_connection.getSupportedSamplingMethods().stream()
            .map(method -> method.first() + "=" + method.second()).collect(Collectors.toList()));
        // The Database in effect for the open connection is reported among the additional
        // properties.
        assertEquals(m_database, m_connection.getAdditionalDriverProperties().get("Database"));
    }

    @Test
    void failsOnADriverThatDoesNotLoad() {
        // The failure message names the path that did not load.
        assertFails("/nonexistent/driver.so", () -> new NativeSEConnection().initializeNativeLibrary("/nonexistent/driver.so"));
    }
}
