# Builds the native libraries into target/native: the project's two JNI libraries and the SQLite driver stand-in.
# Maven runs it after javac has written the JNI headers and passes JAVA_HOME.
OUT := target/native
CXXFLAGS := -std=c++17 -O2 -fPIC -shared -Wall
JNI := -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux -Itarget/jni-headers -Istubs/driver
HEADERS := $(wildcard target/jni-headers/*.h) stubs/driver/SEDriver.h

all: $(OUT)/libJNIShim.so $(OUT)/libODBCInstWrapper.so $(OUT)/libSQLiteSEDriver.so

$(OUT)/libJNIShim.so: src/main/native/JNIShim.cpp $(HEADERS)
	mkdir -p $(OUT) && $(CXX) $(CXXFLAGS) $(JNI) -o $@ $< -ldl

$(OUT)/libODBCInstWrapper.so: src/main/native/ODBCInstWrapper.cpp $(HEADERS)
	mkdir -p $(OUT) && $(CXX) $(CXXFLAGS) $(JNI) -o $@ $< -ldl

$(OUT)/libSQLiteSEDriver.so: stubs/driver/SQLiteSEDriver.cpp stubs/driver/SEDriver.h
	mkdir -p $(OUT) && $(CXX) $(CXXFLAGS) -Istubs/driver -o $@ $< -lsqlite3
