/*
 * Wraps a native query-result handle produced by NativeSEConnection.query and reads it one row at
 * a time until the native side returns no row. Errors are reported through the same global error
 * string that NativeSEConnection clears and checks. close first closes the native result and then
 * always releases its handle, zeroing it so the object can no longer reach native memory.
 */
package com.brameto.nativeliveconnection.plugin;

import com.brameto.liveconnection.api.ISEQueryResult;

import java.util.ArrayList;
import java.util.List;

public class NativeSEQueryResult implements ISEQueryResult {

    static {
        // Loads the same library as NativeSEConnection so this class works whichever is
        // initialised first; Java ignores a repeated load in the same class loader.
        System.loadLibrary("JNIShim");
    }

    private long m_queryResultRef;

    public NativeSEQueryResult (long queryResultRef) {
        m_queryResultRef = queryResultRef;
        assert(m_queryResultRef != 0);
    }

    @Override
    public List<String> fetchRow() throws Exception {
        assert(m_queryResultRef != 0);
        NativeSEConnection.clearErrors();
        String [] rowArray = fetchRow(m_queryResultRef);
        NativeSEConnection.checkErrors();

        // A null array marks the end of the result, and null is passed on to the caller.
        if (null == rowArray) {
            return null;
        }

        List<String> rowList = new ArrayList<String>();

        for (int i = 0; i < rowArray.length; i++) {
            rowList.add(rowArray[i]);
        }

        return rowList;
    }

    @Override
    public void close() throws Exception {
        if (m_queryResultRef != 0) {
            try {
                NativeSEConnection.clearErrors();
                close(m_queryResultRef);
                NativeSEConnection.checkErrors();
            }
            finally {
                release(m_queryResultRef);
                m_queryResultRef = 0;
            }

        }
    }

    private static native String [] fetchRow(long queryResultRef) throws Exception;
    private static native void close (long queryResultRef) throws Exception;
    private static native void release(long queryResultRef);
}
