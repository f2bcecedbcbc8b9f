package com.ixsadex.connectors.jive.wrapper;

/**
 * Contains the various queries used for the following actions:
 * Discovering newly created Jive contents.
 * Discover any modifications to existing Jive contents.
 * Discover what contents have been deleted.
 */
public class JiveRecrawlURLQueries
{
    public String newContentURLQuery;

    public String modifiedContentURLQuery;

    public String deletedContentURLQuery;

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Null queries print as "null".
        builder.append("newContentURLQuery = ").append(this.newContentURLQuery);
        builder.append(", modifiedContentURLQuery = ").append(this.modifiedContentURLQuery);
        builder.append(", deletedContentURLQuery = ").append(this.deletedContentURLQuery);

        return builder.toString();
    }
}
