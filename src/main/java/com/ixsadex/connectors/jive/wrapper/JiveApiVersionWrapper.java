/*
 * Describes a Jive instance's version, its list of core API versions as generic maps, and its URL;
 * toString renders all three for logging.
 */
package com.ixsadex.connectors.jive.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JiveApiVersionWrapper
{
    public String jiveVersion;

    public List<Map<String,Object>> jiveCoreVersions = new ArrayList<>();

    public String instanceURL;

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Jive API descriptor.");
        builder.append("\n\t Jive version: [").append(jiveVersion).append("]");
        builder.append("\n\t Jive Core versions:");

        // Each map must hold "version" and "revision" as Double values, as numbers parsed from
        // JSON usually are; a missing key fails at intValue. For example, version 3.0 and revision
        // 15.0 print as "3.15".
        for(Map<String,Object> currentCoreVersion : jiveCoreVersions)
        {
            builder.append("\n\t\tVersion: [")
                   .append(((Double)currentCoreVersion.get("version")).intValue())
                   .append(".").append(((Double)currentCoreVersion.get("revision")).intValue()).append("]");
        }

        builder.append("\n\tInstance URL: [").append(instanceURL).append("]");

        return builder.toString();
    }
}
