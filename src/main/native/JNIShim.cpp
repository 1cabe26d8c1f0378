// libJNIShim: the natives of NativeSEConnection, NativeSEQueryResult and NativeObjectConverter. It loads the native
// driver, hands its objects to Java as long handles and turns the driver's exceptions into the last-error string.
#include <dlfcn.h>

#include "SEDriver.h"
#include "com_brameto_nativeliveconnection_plugin_NativeSEConnection.h"
#include "com_brameto_nativeliveconnection_plugin_NativeSEQueryResult.h"
#include "com_brameto_nativeliveconnection_util_NativeObjectConverter.h"

#define CONNECTION(name) JNICALL Java_com_brameto_nativeliveconnection_plugin_NativeSEConnection_##name
#define QUERY_RESULT(name) JNICALL Java_com_brameto_nativeliveconnection_plugin_NativeSEQueryResult_##name
#define CONVERTER(name) JNICALL Java_com_brameto_nativeliveconnection_util_NativeObjectConverter_##name

namespace
{
// The error of the last failed native call, shared by all three classes; empty when there is none.
std::optional<std::string> g_lastError;

// The driver library that initializeLibrary loaded last, whose factory nativeSEConnection calls.
void* g_driverLibrary = nullptr;

// Runs a driver call; an exception becomes the last error and the result a zero value.
template <typename F>
auto Guard(F call) -> decltype(call())
{
    try
    {
        return call();
    }
    catch (const std::exception& e)
    {
        g_lastError = e.what();
    }
    catch (...)
    {
        g_lastError = "Unknown driver error.";
    }
    return decltype(call())();
}

template <typename T>
T* FromHandle(jlong handle) { return reinterpret_cast<T*>(handle); }

SEConnection* Conn(jlong handle) { return FromHandle<SEConnection>(handle); }

jlong ToHandle(void* object) { return reinterpret_cast<jlong>(object); }

std::string ToString(JNIEnv* env, jstring str)
{
    if (str == nullptr)
    {
        return std::string();
    }
    const char* chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

jstring ToJString(JNIEnv* env, const std::string& str) { return env->NewStringUTF(str.c_str()); }

std::vector<std::string> ToStrings(JNIEnv* env, jobjectArray array)
{
    std::vector<std::string> result;
    for (jsize i = 0; i < env->GetArrayLength(array); i++)
    {
        jstring element = static_cast<jstring>(env->GetObjectArrayElement(array, i));
        result.push_back(ToString(env, element));
        env->DeleteLocalRef(element);
    }
    return result;
}

// Alternating key, value strings to pairs.
SEProperties ToProperties(JNIEnv* env, jobjectArray array)
{
    std::vector<std::string> strings = ToStrings(env, array);
    SEProperties result;
    for (size_t i = 0; i + 1 < strings.size(); i += 2)
    {
        result.emplace_back(strings[i], strings[i + 1]);
    }
    return result;
}

// A nullopt element stays null.
jobjectArray ToJArray(JNIEnv* env, const std::vector<std::optional<std::string>>& strings)
{
    jobjectArray result = env->NewObjectArray(strings.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < strings.size(); i++)
    {
        if (strings[i])
        {
            jstring element = ToJString(env, *strings[i]);
            env->SetObjectArrayElement(result, i, element);
            env->DeleteLocalRef(element);
        }
    }
    return result;
}

// Pairs to alternating key, value strings.
jobjectArray ToJArray(JNIEnv* env, const SEProperties& pairs)
{
    std::vector<std::optional<std::string>> strings;
    for (const auto& pair : pairs)
    {
        strings.push_back(pair.first);
        strings.push_back(pair.second);
    }
    return ToJArray(env, strings);
}
}

// Natives that pass one connection call's string result or string argument straight through.
#define STRING_GETTER(name, call) \
    jstring CONNECTION(name)(JNIEnv* env, jclass, jlong conn) \
    { \
        return Guard([&] { return ToJString(env, Conn(conn)->call()); }); \
    }
#define STRING_SETTER(name, call) \
    void CONNECTION(name)(JNIEnv* env, jclass, jlong conn, jstring value) \
    { \
        Guard([&] { Conn(conn)->call(ToString(env, value)); }); \
    }

jlong CONNECTION(initializeLibrary)(JNIEnv* env, jclass, jstring path)
{
    void* library = dlopen(ToString(env, path).c_str(), RTLD_NOW);
    if (library == nullptr)
    {
        g_lastError = dlerror();
        return 0;
    }
    g_driverLibrary = library;
    return ToHandle(library);
}

void CONNECTION(uninitializeLibrary)(JNIEnv*, jclass, jlong library)
{
    if (FromHandle<void>(library) == g_driverLibrary)
    {
        g_driverLibrary = nullptr;
    }
    dlclose(FromHandle<void>(library));
}

jlong CONNECTION(nativeSEConnection)(JNIEnv*, jclass)
{
    auto factory = reinterpret_cast<decltype(&CreateSEConnection)>(dlsym(g_driverLibrary, SE_CREATE_CONNECTION));
    if (factory == nullptr)
    {
        g_lastError = "The driver library has no " SE_CREATE_CONNECTION ".";
        return 0;
    }
    return Guard([&] { return ToHandle(factory()); });
}

void CONNECTION(release)(JNIEnv*, jclass, jlong conn) { delete Conn(conn); }

jstring CONNECTION(getLastErrorString)(JNIEnv* env, jclass)
{
    return g_lastError ? ToJString(env, *g_lastError) : nullptr;
}

void CONNECTION(clearLastErrorString)(JNIEnv*, jclass) { g_lastError.reset(); }

STRING_SETTER(connect, Connect)
STRING_SETTER(setActiveSchemaMap, SetActiveSchemaMap)
STRING_SETTER(publishSchemaMap, PublishSchemaMap)
STRING_SETTER(switchToCatalog, SwitchToCatalog)
STRING_GETTER(getActiveSchemaMap, GetActiveSchemaMap)
STRING_GETTER(getDriverSMVersion, GetDriverSMVersion)
STRING_GETTER(getPreConnectionAdvancedProperties, GetPreConnectionAdvancedProperties)
STRING_GETTER(getPostConnectionAdvancedProperties, GetPostConnectionAdvancedProperties)
STRING_GETTER(getTerminologyForTable, GetTerminologyForTable)
STRING_GETTER(getTerminologyForRow, GetTerminologyForRow)
STRING_GETTER(getTerminologyForCatalog, GetTerminologyForCatalog)
STRING_GETTER(getTerminologyForSchema, GetTerminologyForSchema)
STRING_GETTER(getTerminologyForColumn, GetTerminologyForColumn)
STRING_GETTER(getDriverName, GetDriverName)
STRING_GETTER(getDriverVersion, GetDriverVersion)

void CONNECTION(disconnect)(JNIEnv*, jclass, jlong conn) { Guard([&] { Conn(conn)->Disconnect(); }); }

jboolean CONNECTION(isCurrentlyConnected)(JNIEnv*, jclass, jlong conn)
{
    return Guard([&] { return Conn(conn)->IsCurrentlyConnected(); });
}

void CONNECTION(cancel)(JNIEnv*, jclass, jlong conn) { Guard([&] { Conn(conn)->Cancel(); }); }

jlong CONNECTION(query)(JNIEnv* env, jclass, jlong conn, jstring query)
{
    return Guard([&] { return ToHandle(Conn(conn)->Query(ToString(env, query))); });
}

jstring CONNECTION(upgradeSM)(JNIEnv* env, jclass, jlong conn, jstring schemaMap)
{
    return Guard([&] { return ToJString(env, Conn(conn)->UpgradeSM(ToString(env, schemaMap))); });
}

void CONNECTION(setPreConnectionAdvancedProperties)(JNIEnv* env, jclass, jlong conn, jobjectArray properties)
{
    Guard([&] { Conn(conn)->SetPreConnectionAdvancedProperties(ToProperties(env, properties)); });
}

void CONNECTION(setPostConnectionAdvancedProperties)(JNIEnv* env, jclass, jlong conn, jobjectArray properties)
{
    Guard([&] { Conn(conn)->SetPostConnectionAdvancedProperties(ToProperties(env, properties)); });
}

void CONNECTION(setTableSpecificProperties)(JNIEnv* env, jclass, jlong conn, jstring catalog, jstring schema,
    jstring table, jobjectArray properties)
{
    SETableInfo info { ToString(env, table), ToString(env, schema), ToString(env, catalog) };
    Guard([&] { Conn(conn)->SetTableSpecificProperties(info, ToProperties(env, properties)); });
}

jlongArray CONNECTION(getTableInfo)(JNIEnv* env, jclass, jlong conn)
{
    std::vector<SETableInfo*> tables = Guard([&] { return Conn(conn)->GetTableInfo(); });
    jlongArray result = env->NewLongArray(tables.size());
    for (size_t i = 0; i < tables.size(); i++)
    {
        jlong handle = ToHandle(tables[i]);
        env->SetLongArrayRegion(result, i, 1, &handle);
    }
    return result;
}

jstring CONNECTION(getFlattenedColumns)(JNIEnv* env, jclass, jlong conn, jstring parentDefinition,
    jobjectArray columns, jint numberToFlatten, jstring parent, jstring parentOfColumns)
{
    return Guard([&] {
        return ToJString(env, Conn(conn)->GetFlattenedColumns(ToString(env, parentDefinition), ToStrings(env, columns),
            numberToFlatten, ToString(env, parent), ToString(env, parentOfColumns)));
    });
}

jlong CONNECTION(sample__JIII)(JNIEnv*, jclass, jlong conn, jint method, jint stepCount, jint rowCount)
{
    return Guard([&] { return ToHandle(Conn(conn)->Sample(method, stepCount, rowCount)); });
}

jlong CONNECTION(sample__J_3Ljava_lang_String_2_3Ljava_lang_String_2_3Ljava_lang_String_2III)(JNIEnv* env, jclass,
    jlong conn, jobjectArray catalogs, jobjectArray schemas, jobjectArray tables, jint method, jint stepCount,
    jint rowCount)
{
    std::vector<std::string> catalogNames = ToStrings(env, catalogs);
    std::vector<std::string> schemaNames = ToStrings(env, schemas);
    std::vector<std::string> tableNames = ToStrings(env, tables);
    std::vector<SETableInfo> infos;
    for (size_t i = 0; i < tableNames.size(); i++)
    {
        infos.push_back({ tableNames[i], schemaNames[i], catalogNames[i] });
    }
    return Guard([&] { return ToHandle(Conn(conn)->Sample(infos, method, stepCount, rowCount)); });
}

jint CONNECTION(getDefaultSampleCount)(JNIEnv*, jclass, jlong conn)
{
    return Guard([&] { return Conn(conn)->GetDefaultSampleCount(); });
}

jobjectArray CONNECTION(getSupportedSamplingMethods)(JNIEnv* env, jclass, jlong conn)
{
    SEProperties methods;
    for (const auto& method : Guard([&] { return Conn(conn)->GetSupportedSamplingMethods(); }))
    {
        methods.emplace_back(method.first, std::to_string(method.second));
    }
    return ToJArray(env, methods);
}

jobjectArray CONNECTION(getAdditionalDriverProperties)(JNIEnv* env, jclass, jlong conn)
{
    std::optional<SEProperties> properties = Guard([&] { return Conn(conn)->GetAdditionalDriverProperties(); });
    return properties ? ToJArray(env, *properties) : nullptr;
}

jobjectArray QUERY_RESULT(fetchRow)(JNIEnv* env, jclass, jlong result)
{
    return Guard([&] {
        std::vector<std::optional<std::string>> row;
        return FromHandle<SEQueryResult>(result)->FetchRow(row) ? ToJArray(env, row) : nullptr;
    });
}

void QUERY_RESULT(close)(JNIEnv*, jclass, jlong result) { Guard([&] { FromHandle<SEQueryResult>(result)->Close(); }); }

void QUERY_RESULT(release)(JNIEnv*, jclass, jlong result) { delete FromHandle<SEQueryResult>(result); }

jstring CONVERTER(getSchemaMap)(JNIEnv* env, jclass, jlong result)
{
    return ToJString(env, FromHandle<SESampleResult>(result)->m_schemaMap);
}

jobjectArray CONVERTER(getTableErrors)(JNIEnv* env, jclass, jlong result)
{
    return ToJArray(env, FromHandle<SESampleResult>(result)->m_tableErrors);
}

jstring CONVERTER(getErrorMessage)(JNIEnv* env, jclass, jlong result)
{
    const std::string& message = FromHandle<SESampleResult>(result)->m_errorMessage;
    return message.empty() ? nullptr : ToJString(env, message);
}

jstring CONVERTER(getTableName)(JNIEnv* env, jclass, jlong table)
{
    return ToJString(env, FromHandle<SETableInfo>(table)->m_tableName);
}

jstring CONVERTER(getSchemaName)(JNIEnv* env, jclass, jlong table)
{
    return ToJString(env, FromHandle<SETableInfo>(table)->m_schemaName);
}

jstring CONVERTER(getCatalogName)(JNIEnv* env, jclass, jlong table)
{
    return ToJString(env, FromHandle<SETableInfo>(table)->m_catalogName);
}

void CONVERTER(releaseTableInfo)(JNIEnv*, jclass, jlong table) { delete FromHandle<SETableInfo>(table); }

void CONVERTER(releaseSampleResult)(JNIEnv*, jclass, jlong result) { delete FromHandle<SESampleResult>(result); }
