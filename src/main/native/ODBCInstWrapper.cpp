// libODBCInstWrapper: the natives of ODBCInstWrapper, over the unixODBC driver manager and odbcinst libraries that
// initializeNativeLibrary loads from the host's paths.
#include <dlfcn.h>
#include <odbcinst.h>
#include <sql.h>
#include <sqlext.h>

#include <cstring>
#include <string>
#include <vector>

#include "com_brameto_nativeliveconnection_util_ODBCInstWrapper.h"

#define WRAPPER(name) JNICALL Java_com_brameto_nativeliveconnection_util_ODBCInstWrapper_##name

namespace
{
void* g_driverManager = nullptr;
void* g_odbcInst = nullptr;

decltype(&SQLAllocHandle) g_allocHandle;
decltype(&SQLFreeHandle) g_freeHandle;
decltype(&SQLSetEnvAttr) g_setEnvAttr;
decltype(&SQLDataSources) g_dataSources;
decltype(&SQLSetConfigMode) g_setConfigMode;
decltype(&SQLGetPrivateProfileString) g_getPrivateProfileString;

template <typename F>
void Load(F& function, void* library, const char* name) { function = reinterpret_cast<F>(dlsym(library, name)); }

std::string ToString(JNIEnv* env, jstring str)
{
    const char* chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

void Throw(JNIEnv* env, const std::string& message)
{
    env->ThrowNew(env->FindClass("java/lang/Exception"), message.c_str());
}

// The names of the DSNs at the level that direction starts, in the order the files give.
jobjectArray ListDataSources(JNIEnv* env, SQLUSMALLINT direction)
{
    SQLHENV environment;
    g_allocHandle(SQL_HANDLE_ENV, SQL_NULL_HANDLE, &environment);
    g_setEnvAttr(environment, SQL_ATTR_ODBC_VERSION, reinterpret_cast<SQLPOINTER>(SQL_OV_ODBC3), 0);
    std::vector<std::string> names;
    SQLCHAR name[SQL_MAX_DSN_LENGTH + 1];
    SQLCHAR description[256];
    SQLSMALLINT nameLength;
    SQLSMALLINT descriptionLength;
    while (SQL_SUCCEEDED(g_dataSources(environment, direction, name, sizeof(name), &nameLength, description,
        sizeof(description), &descriptionLength)))
    {
        names.push_back(reinterpret_cast<char*>(name));
        direction = SQL_FETCH_NEXT;
    }
    g_freeHandle(SQL_HANDLE_ENV, environment);

    jobjectArray result = env->NewObjectArray(names.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < names.size(); i++)
    {
        env->SetObjectArrayElement(result, i, env->NewStringUTF(names[i].c_str()));
    }
    return result;
}

// The Driver path that odbcinst.ini registers for the name; empty for a name it doesn't know.
std::string DriverPath(const std::string& driverName)
{
    char path[4096] = "";
    g_getPrivateProfileString(driverName.c_str(), "Driver", "", path, sizeof(path), "odbcinst.ini");
    return path;
}
}

void WRAPPER(initializeNativeLibrary)(JNIEnv* env, jclass, jstring dmLibPath, jstring odbcInstPath)
{
    for (auto [library, path] : { std::make_pair(&g_driverManager, dmLibPath), std::make_pair(&g_odbcInst, odbcInstPath) })
    {
        *library = dlopen(ToString(env, path).c_str(), RTLD_NOW);
        if (*library == nullptr)
        {
            Throw(env, "Could not load " + ToString(env, path) + ": " + dlerror());
            return;
        }
    }
    Load(g_allocHandle, g_driverManager, "SQLAllocHandle");
    Load(g_freeHandle, g_driverManager, "SQLFreeHandle");
    Load(g_setEnvAttr, g_driverManager, "SQLSetEnvAttr");
    Load(g_dataSources, g_driverManager, "SQLDataSources");
    Load(g_setConfigMode, g_odbcInst, "SQLSetConfigMode");
    Load(g_getPrivateProfileString, g_odbcInst, "SQLGetPrivateProfileString");
}

void WRAPPER(uninitializeNativeLibrary)(JNIEnv*, jclass)
{
    for (void** library : { &g_driverManager, &g_odbcInst })
    {
        if (*library != nullptr)
        {
            dlclose(*library);
            *library = nullptr;
        }
    }
}

jobjectArray WRAPPER(listUserDataSources)(JNIEnv* env, jclass) { return ListDataSources(env, SQL_FETCH_FIRST_USER); }

jobjectArray WRAPPER(listSystemDataSources)(JNIEnv* env, jclass)
{
    return ListDataSources(env, SQL_FETCH_FIRST_SYSTEM);
}

jstring WRAPPER(generateConnectionStringFromDsn)(JNIEnv* env, jclass, jstring dsn, jboolean isSystemDsn)
{
    const std::string name = ToString(env, dsn);
    g_setConfigMode(isSystemDsn ? ODBC_SYSTEM_DSN : ODBC_USER_DSN);
    // With no key, the section's keys come back one after another, each ended by a NUL.
    char keys[4096] = "";
    g_getPrivateProfileString(name.c_str(), nullptr, "", keys, sizeof(keys), "odbc.ini");
    std::string connectionString = "DSN=" + name + ";";
    for (const char* key = keys; *key != '\0'; key += strlen(key) + 1)
    {
        char value[4096] = "";
        g_getPrivateProfileString(name.c_str(), key, "", value, sizeof(value), "odbc.ini");
        connectionString += std::string(key) + "=" + value + ";";
    }
    g_setConfigMode(ODBC_BOTH_DSN);

    if (keys[0] == '\0')
    {
        Throw(env, "No " + std::string(isSystemDsn ? "system" : "user") + " DSN named " + name);
        return nullptr;
    }
    return env->NewStringUTF(connectionString.c_str());
}

jstring WRAPPER(nativeConvertDriverNameToPath)(JNIEnv* env, jclass, jstring driverName)
{
    std::string path = DriverPath(ToString(env, driverName));
    return path.empty() ? nullptr : env->NewStringUTF(path.c_str());
}

jboolean WRAPPER(nativeTestLoadingDriver)(JNIEnv* env, jclass, jstring driverPathOrName)
{
    std::string path = ToString(env, driverPathOrName);
    std::string registered = DriverPath(path);
    void* library = dlopen((registered.empty() ? path : registered).c_str(), RTLD_NOW);
    if (library == nullptr)
    {
        return JNI_FALSE;
    }
    dlclose(library);
    return JNI_TRUE;
}
