/*
 * Declares a single no-argument seeding action that may throw any exception.
 */
package com.ixsadex.connectors.jive;

public interface HierarchicalSeed {
    void addSeed() throws Exception;
}
