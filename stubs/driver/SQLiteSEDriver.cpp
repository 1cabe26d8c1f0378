// Stand-in for the native driver, which can't be had here: an SEConnection over SQLite, so that libJNIShim has a
// real driver to load. Catalogs are SQLite's database names; schema maps are JSON, published beside the database.
#include <sqlite3.h>

#include <algorithm>
#include <fstream>
#include <map>
#include <memory>
#include <nlohmann/json.hpp>
#include <stdexcept>
#include <tuple>

#include "SEDriver.h"

using nlohmann::json;

namespace
{
const int SM_VERSION = 2;
const int FORWARD = 0;
const int BACKWARD = 1;

// Indexed by sqlite3_column_type.
const char* const TYPE_NAMES[] = { "", "INTEGER", "REAL", "TEXT", "BLOB" };

json EmptySchemaMap() { return { { "version", SM_VERSION }, { "tables", json::array() } }; }

std::string Lower(std::string str)
{
    std::transform(str.begin(), str.end(), str.begin(), ::tolower);
    return str;
}

// An identifier in double quotes, its own quotes doubled.
std::string Quote(const std::string& identifier)
{
    std::string result = "\"";
    for (char c : identifier)
    {
        result += (c == '"') ? "\"\"" : std::string(1, c);
    }
    return result + "\"";
}

void Merge(json& target, const SEProperties& properties)
{
    for (const auto& property : properties)
    {
        target[property.first] = property.second;
    }
}

// A prepared statement that fails with SQLite's message and is finalized when destroyed.
class Statement
{
public:
    Statement(sqlite3* db, const std::string& sql) : m_db(db)
    {
        if (sqlite3_prepare_v2(db, sql.c_str(), -1, &m_stmt, nullptr) != SQLITE_OK)
        {
            throw std::runtime_error(sqlite3_errmsg(db));
        }
    }

    ~Statement() { sqlite3_finalize(m_stmt); }

    Statement& Bind(int index, const std::string& value)
    {
        sqlite3_bind_text(m_stmt, index, value.c_str(), -1, SQLITE_TRANSIENT);
        return *this;
    }

    // True while there is a row.
    bool Step()
    {
        int rc = sqlite3_step(m_stmt);
        if (rc != SQLITE_ROW && rc != SQLITE_DONE)
        {
            throw std::runtime_error(sqlite3_errmsg(m_db));
        }
        return rc == SQLITE_ROW;
    }

    std::optional<std::string> Text(int column)
    {
        const unsigned char* text = sqlite3_column_text(m_stmt, column);
        return text ? std::optional<std::string>(reinterpret_cast<const char*>(text)) : std::nullopt;
    }

    sqlite3* m_db;
    sqlite3_stmt* m_stmt = nullptr;
};

// Runs the statement at once, so that a statement without rows takes effect even if nothing is fetched.
class SQLiteQueryResult : public SEQueryResult
{
public:
    explicit SQLiteQueryResult(std::unique_ptr<Statement> statement) : m_statement(std::move(statement))
    {
        m_rowReady = m_statement->Step();
        m_done = !m_rowReady;
    }

    bool FetchRow(std::vector<std::optional<std::string>>& row) override
    {
        // A finished statement is not stepped again, since SQLite would run it anew.
        if (!m_done && !m_rowReady)
        {
            m_rowReady = m_statement->Step();
            m_done = !m_rowReady;
        }
        if (m_done)
        {
            return false;
        }
        m_rowReady = false;
        for (int i = 0; i < sqlite3_column_count(m_statement->m_stmt); i++)
        {
            row.push_back(m_statement->Text(i));
        }
        return true;
    }

    void Close() override { m_statement.reset(); }

private:
    std::unique_ptr<Statement> m_statement;
    bool m_rowReady;
    bool m_done;
};

class SQLiteConnection : public SEConnection
{
public:
    ~SQLiteConnection() override
    {
        sqlite3_close_v2(m_db);
    }

    void Connect(const std::string& connectionString) override
    {
        // Keys in any case; the connection string's pairs override the pre-connection properties.
        std::map<std::string, std::string> settings;
        for (const auto& property : m_preProperties.items())
        {
            settings[Lower(property.key())] = property.value().get<std::string>();
        }
        for (size_t start = 0, end; start < connectionString.size(); start = end + 1)
        {
            end = std::min(connectionString.find(';', start), connectionString.size());
            std::string pair = connectionString.substr(start, end - start);
            size_t equals = pair.find('=');
            if (equals != std::string::npos)
            {
                settings[Lower(pair.substr(0, equals))] = pair.substr(equals + 1);
            }
        }
        auto database = settings.find("database");
        if (database == settings.end())
        {
            throw std::runtime_error("The connection string names no Database.");
        }

        Disconnect();
        if (sqlite3_open_v2(database->second.c_str(), &m_db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, nullptr)
            != SQLITE_OK)
        {
            std::string message = sqlite3_errmsg(m_db);
            Disconnect();
            throw std::runtime_error(message);
        }
        m_path = database->second;
        m_catalog = "main";
        std::ifstream published(m_path + ".schemamap.json");
        m_schemaMap = published ? json::parse(published) : EmptySchemaMap();
    }

    void Disconnect() override
    {
        sqlite3_close_v2(m_db);
        m_db = nullptr;
    }

    bool IsCurrentlyConnected() override { return m_db != nullptr; }

    SEQueryResult* Query(const std::string& query) override
    {
        return new SQLiteQueryResult(std::make_unique<Statement>(Db(), query));
    }

    void Cancel() override { sqlite3_interrupt(Db()); }

    std::string GetActiveSchemaMap() override { return m_schemaMap.dump(); }

    void SetActiveSchemaMap(const std::string& schemaMapJson) override { m_schemaMap = json::parse(schemaMapJson); }

    void PublishSchemaMap(const std::string& schemaMapJson) override
    {
        Db();
        std::ofstream file(m_path + ".schemamap.json");
        file << json::parse(schemaMapJson).dump();
        if (!file)
        {
            throw std::runtime_error("Could not write the schema map beside " + m_path);
        }
    }

    std::string GetDriverSMVersion() override { return std::to_string(SM_VERSION); }

    std::string UpgradeSM(const std::string& schemaMapJson) override
    {
        json schemaMap = json::parse(schemaMapJson);
        int version = schemaMap.value("version", 0);
        if (version > SM_VERSION)
        {
            throw std::runtime_error("The schema map's version " + std::to_string(version)
                + " is newer than the driver's " + std::to_string(SM_VERSION) + ".");
        }
        schemaMap["version"] = SM_VERSION;
        return schemaMap.dump();
    }

    std::string GetPreConnectionAdvancedProperties() override { return m_preProperties.dump(); }

    std::string GetPostConnectionAdvancedProperties() override { return m_postProperties.dump(); }

    void SetPreConnectionAdvancedProperties(const SEProperties& properties) override
    {
        Merge(m_preProperties, properties);
    }

    void SetPostConnectionAdvancedProperties(const SEProperties& properties) override
    {
        Merge(m_postProperties, properties);
    }

    void SetTableSpecificProperties(const SETableInfo& table, const SEProperties& properties) override
    {
        Merge(m_tableProperties[Key(table)], properties);
    }

    std::vector<SETableInfo*> GetTableInfo() override
    {
        std::vector<SETableInfo*> result;
        for (const SETableInfo& table : ListTables())
        {
            result.push_back(new SETableInfo(table));
        }
        return result;
    }

    void SwitchToCatalog(const std::string& catalogName) override
    {
        Statement statement(Db(), "SELECT 1 FROM pragma_database_list WHERE name = ?");
        if (!statement.Bind(1, catalogName).Step())
        {
            throw std::runtime_error("Unknown catalog: " + catalogName);
        }
        m_catalog = catalogName;
    }

    std::string GetFlattenedColumns(const std::string&, const std::vector<std::string>& columnJsons,
        int numberToFlatten, const std::string&, const std::string&) override
    {
        json result = json::array();
        for (const std::string& columnJson : columnJsons)
        {
            json column = json::parse(columnJson);
            for (int i = 0; i < numberToFlatten; i++)
            {
                result.push_back({ { "name", column.at("name").get<std::string>() + "_" + std::to_string(i) },
                    { "type", column.value("type", "") } });
            }
        }
        return result.dump();
    }

    SESampleResult* Sample(int samplingMethod, int stepCount, int rowCount) override
    {
        return Sample(ListTables(), samplingMethod, stepCount, rowCount);
    }

    SESampleResult* Sample(const std::vector<SETableInfo>& tables, int samplingMethod, int stepCount,
        int rowCount) override
    {
        auto result = std::make_unique<SESampleResult>();
        json schemaMap = EmptySchemaMap();
        if (samplingMethod != FORWARD && samplingMethod != BACKWARD)
        {
            result->m_errorMessage = "Unknown sampling method: " + std::to_string(samplingMethod);
        }
        else
        {
            for (const SETableInfo& table : tables)
            {
                try
                {
                    schemaMap["tables"].push_back(SampleTable(table, samplingMethod, stepCount, rowCount));
                }
                catch (const std::exception& e)
                {
                    result->m_tableErrors.emplace_back(table.m_tableName, e.what());
                }
            }
        }
        result->m_schemaMap = schemaMap.dump();
        return result.release();
    }

    int GetDefaultSampleCount() override { return 100; }

    std::vector<std::pair<std::string, int>> GetSupportedSamplingMethods() override
    {
        return { { "Forward", FORWARD }, { "Backward", BACKWARD } };
    }

    std::string GetTerminologyForTable() override { return "Table"; }

    std::string GetTerminologyForRow() override { return "Row"; }

    std::string GetTerminologyForCatalog() override { return "Database"; }

    std::string GetTerminologyForSchema() override { return "Schema"; }

    std::string GetTerminologyForColumn() override { return "Column"; }

    std::optional<SEProperties> GetAdditionalDriverProperties() override
    {
        SEProperties properties { { "SQLiteVersion", sqlite3_libversion() } };
        if (m_db != nullptr)
        {
            properties.emplace_back("Database", m_path);
        }
        return properties;
    }

    std::string GetDriverName() override { return "SQLite stand-in driver"; }

    std::string GetDriverVersion() override { return "1.0.0"; }

private:
    sqlite3* Db()
    {
        if (m_db == nullptr)
        {
            throw std::runtime_error("Not connected.");
        }
        return m_db;
    }

    static std::tuple<std::string, std::string, std::string> Key(const SETableInfo& table)
    {
        return { table.m_catalogName, table.m_schemaName, table.m_tableName };
    }

    // The tables of the current catalog.
    std::vector<SETableInfo> ListTables()
    {
        Statement statement(Db(), "SELECT name FROM pragma_table_list WHERE schema = ? AND type = 'table' "
            "AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY name");
        statement.Bind(1, m_catalog);
        std::vector<SETableInfo> tables;
        while (statement.Step())
        {
            tables.push_back({ *statement.Text(0), "", m_catalog });
        }
        return tables;
    }

    // Every stepCount-th row by rowid, up to rowCount; a column's type is that of its first non-null value.
    json SampleTable(const SETableInfo& table, int samplingMethod, int stepCount, int rowCount)
    {
        Statement info(Db(), "SELECT name, type FROM pragma_table_info(?, ?)");
        info.Bind(1, table.m_tableName).Bind(2, table.m_catalogName);
        json columns = json::array();
        std::string select;
        while (info.Step())
        {
            columns.push_back({ { "name", *info.Text(0) }, { "type", *info.Text(1) } });
            select += (select.empty() ? "" : ", ") + Quote(*info.Text(0));
        }
        if (columns.empty())
        {
            throw std::runtime_error("No such table: " + table.m_catalogName + "." + table.m_tableName);
        }

        Statement rows(Db(), "SELECT " + select + " FROM " + Quote(table.m_catalogName) + "."
            + Quote(table.m_tableName) + " ORDER BY rowid" + (samplingMethod == BACKWARD ? " DESC" : ""));
        std::vector<bool> typed(columns.size(), false);
        for (int index = 0, taken = 0; taken < rowCount && rows.Step(); index++)
        {
            if (index % std::max(stepCount, 1) != 0)
            {
                continue;
            }
            taken++;
            for (size_t i = 0; i < columns.size(); i++)
            {
                int type = sqlite3_column_type(rows.m_stmt, i);
                if (!typed[i] && type != SQLITE_NULL)
                {
                    columns[i]["type"] = TYPE_NAMES[type];
                    typed[i] = true;
                }
            }
        }

        auto properties = m_tableProperties.find(Key(table));
        return { { "name", table.m_tableName }, { "catalog", table.m_catalogName },
            { "schema", table.m_schemaName }, { "columns", columns },
            { "properties", properties == m_tableProperties.end() ? json::object() : properties->second } };
    }

    sqlite3* m_db = nullptr;
    std::string m_path;
    std::string m_catalog = "main";
    json m_schemaMap = EmptySchemaMap();
    json m_preProperties = json::object();
    json m_postProperties = json::object();
    std::map<std::tuple<std::string, std::string, std::string>, json> m_tableProperties;
};
}

extern "C" SEConnection* CreateSEConnection() { return new SQLiteConnection(); }
