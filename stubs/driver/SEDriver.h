// Stand-in for the native driver's C++ interface, which can't be had here: the classes that libJNIShim calls
// and the factory it looks up in the driver library. A failing call throws a std::exception with the message.
#pragma once

#include <optional>
#include <string>
#include <utility>
#include <vector>

// Key/value pairs, in order.
typedef std::vector<std::pair<std::string, std::string>> SEProperties;

struct SETableInfo
{
    std::string m_tableName;
    std::string m_schemaName;
    std::string m_catalogName;
};

struct SESampleResult
{
    // The sampled schema map as JSON.
    std::string m_schemaMap;
    // Table name and message of each table that failed.
    SEProperties m_tableErrors;
    // Empty when sampling as a whole succeeded.
    std::string m_errorMessage;
};

class SEQueryResult
{
public:
    virtual ~SEQueryResult() = default;

    // Fills the next row's values, a null value as nullopt; false after the last row.
    virtual bool FetchRow(std::vector<std::optional<std::string>>& row) = 0;

    virtual void Close() = 0;
};

class SEConnection
{
public:
    virtual ~SEConnection() = default;

    virtual void Connect(const std::string& connectionString) = 0;
    virtual void Disconnect() = 0;
    virtual bool IsCurrentlyConnected() = 0;
    // The caller owns the result.
    virtual SEQueryResult* Query(const std::string& query) = 0;
    virtual void Cancel() = 0;

    virtual std::string GetActiveSchemaMap() = 0;
    virtual void SetActiveSchemaMap(const std::string& schemaMapJson) = 0;
    virtual void PublishSchemaMap(const std::string& schemaMapJson) = 0;
    virtual std::string GetDriverSMVersion() = 0;
    virtual std::string UpgradeSM(const std::string& schemaMapJson) = 0;

    virtual std::string GetPreConnectionAdvancedProperties() = 0;
    virtual std::string GetPostConnectionAdvancedProperties() = 0;
    virtual void SetPreConnectionAdvancedProperties(const SEProperties& properties) = 0;
    virtual void SetPostConnectionAdvancedProperties(const SEProperties& properties) = 0;
    virtual void SetTableSpecificProperties(const SETableInfo& table, const SEProperties& properties) = 0;

    // The caller owns the tables.
    virtual std::vector<SETableInfo*> GetTableInfo() = 0;
    virtual void SwitchToCatalog(const std::string& catalogName) = 0;
    virtual std::string GetFlattenedColumns(const std::string& parentDefinitionJson, const std::vector<std::string>& columnJsons,
        int numberToFlatten, const std::string& parentJson, const std::string& parentOfColumnsJson) = 0;

    // The caller owns the results.
    virtual SESampleResult* Sample(int samplingMethod, int stepCount, int rowCount) = 0;
    virtual SESampleResult* Sample(const std::vector<SETableInfo>& tables, int samplingMethod, int stepCount, int rowCount) = 0;
    virtual int GetDefaultSampleCount() = 0;
    virtual std::vector<std::pair<std::string, int>> GetSupportedSamplingMethods() = 0;

    virtual std::string GetTerminologyForTable() = 0;
    virtual std::string GetTerminologyForRow() = 0;
    virtual std::string GetTerminologyForCatalog() = 0;
    virtual std::string GetTerminologyForSchema() = 0;
    virtual std::string GetTerminologyForColumn() = 0;

    // nullopt when the driver has none.
    virtual std::optional<SEProperties> GetAdditionalDriverProperties() = 0;
    virtual std::string GetDriverName() = 0;
    virtual std::string GetDriverVersion() = 0;
};

// The driver library's factory; the caller owns the connection.
#define SE_CREATE_CONNECTION "CreateSEConnection"
extern "C" SEConnection* CreateSEConnection();
