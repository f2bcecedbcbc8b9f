/*
 * Declares a single no-argument action whose implementations may throw any exception.
 */
package com.ixsadex.connectors.jive;

public interface DeletedQueries {
    void addDeletedQueries() throws Exception;
}
