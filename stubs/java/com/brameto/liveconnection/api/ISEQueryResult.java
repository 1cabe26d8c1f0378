// Stand-in for the host application's API type, which can't be had here: only the members the plug-in implements.
package com.brameto.liveconnection.api;

import java.util.List;

/**
 * The rows of a query.
 */
public interface ISEQueryResult {

    /** @return the next row's values, or null after the last row */
    List<String> fetchRow() throws Exception;

    /** Closes the result. */
    void close() throws Exception;
}
