/*
 * Mutable settings for a Jive connector, held in public fields that callers set directly before
 * use. printConfiguration writes most of these settings to the info log as one indented multi-line
 * block; the password and client secret are not among them. setExcludedContentTypes replaces the
 * excluded type set with normalised copies of the caller's list, so matching against it should use
 * lower-cased, trimmed names.
 */
package com.ixsadex.connectors.jive.wrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveContext
{
    private final Logger logger = LoggerFactory.getLogger(JiveContext.class);

    public String jiveInstanceURL;
    public String username;
    public String password;
    public String clientId;
    public String clientSecret;
    public int batchSize;
    public int requestThreadCount;
    public int requestTimeout;
    public boolean enableSecurityTrimming;
    public boolean diagnosticMode;
    public Set<String> excludedContentTypes;
    public long maxFileSize;
    public boolean useOAuth;
    public Set<String> contentsToCrawl;
    public Set<String> placesToCrawl;
    public boolean fetchAnnouncements;
    /**
     * Starts as an empty map so the filter loop in printConfiguration prints no entries when no
     * filters were added; each key is printed as key=>[values].
     */
    public Map<String,Set<String>> placesFilters = new HashMap<>();
    public long requestDelay;
    public HttpHost proxy;
    public long retryDelay;
    public long maxRetryExecutions;
    public boolean fetchUsers;
    public boolean fetchDeactivatedUsers;
    public boolean fetchPersonalBlogs;
    public int fetchThreads;
    public int producerThreads;
    public int queueCapacity;
    public String defaultContentEncoding;

    /**
     * contentsToCrawl and placesToCrawl are dereferenced without a null check, so both must be set
     * before this is called; excludedContentTypes may be null.
     */
    public void printConfiguration()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("\n\nJive Datasource Configuartion:");
        builder.append("\n\tJive instance URL: [").append(this.jiveInstanceURL).append("]");

        if(proxy != null)
        {
            builder.append("\n\tProxy address: [").append(proxy.getSchemeName()).append("://")
                   .append(proxy.getHostName()).append(":").append(proxy.getPort()).append("]");
        }

        builder.append("\n\tJive username: [").append(this.username).append("]");

        builder.append("\n\tJive Add On Client Id: [").append(this.clientId).append("]");
        builder.append("\n\tContents to crawl: ").append(this.contentsToCrawl.toString());

        builder.append("\n\tPlaces to crawl: ").append(this.placesToCrawl.toString());

        builder.append("\n\tBatch size: [").append(this.batchSize).append("]");
        builder.append("\n\tRequest timeout: [").append(this.requestTimeout).append("]");
        builder.append("\n\tEnable Security trimming: [").append(this.enableSecurityTrimming).append("]");
        builder.append("\n\tMax file size: [").append(this.maxFileSize).append("]");
        builder.append("\n\tDefault Content Encoding: [").append(this.defaultContentEncoding).append("]");
        builder.append("\n\tUse OAuth: [").append(this.useOAuth).append("]");
        builder.append("\n\tFetch Announcements: [").append(this.fetchAnnouncements).append("]");

        builder.append("\n\tFetch Users: [").append(this.fetchUsers).append("]");
        builder.append("\n\tFetch Deactivated Users: [").append(this.fetchDeactivatedUsers).append("]");
        builder.append("\n\tFetch personal blogs: [").append(this.fetchPersonalBlogs).append("]");

        builder.append("\n\tPlace filters: ");

        for(Map.Entry<String,Set<String>> currentEntry : placesFilters.entrySet())
            builder.append("\n\t\t").append(currentEntry.getKey()).append("=>")
                   .append(currentEntry.getValue().toString());

        builder.append("\n\tRequest delay: [").append(this.requestDelay).append("]");
        builder.append("\n\tRetry delay: [").append(this.retryDelay).append("]");
        builder.append("\n\tMaximum retry executions: [").append(this.maxRetryExecutions).append("]");
        builder.append("\n\tFetch threads: [").append(this.fetchThreads).append("]");
        builder.append("\n\tProducer threads: [").append(this.producerThreads).append("]");
        builder.append("\n\tQueue capacity: [").append(this.queueCapacity).append("]");
        builder.append("\n\tExcluded content types:");
        // A null set and an empty set both fall through to the single placeholder line.
        if(excludedContentTypes!= null && excludedContentTypes.size()>0){
            for(String contentType: excludedContentTypes){
                builder.append("\n\t\t").append(contentType);
            }
        }else{
            builder.append("\n\t\tNo excluded content types were set");
        }


        builder.append("\n\n");

        logger.info(builder.toString());
    }

    /**
     * Replaces rather than merges: earlier entries are cleared. The list and its items must be
     * non-null.
     */
    public void setExcludedContentTypes(List<String> userExcludedContentTypes){
        // The set is created on first use so the field can start out null.
        if(excludedContentTypes==null){
           excludedContentTypes = new HashSet<>();
        }
        excludedContentTypes.clear();
        for(String currentItem: userExcludedContentTypes){
            // The emptiness check runs before trimming, so an entry of only spaces is kept and
            // stored as an empty string.
            if(currentItem.isEmpty())
                continue;
            // Lower-cases with the default locale and then trims, so " PDF " is stored as "pdf".
            excludedContentTypes.add(currentItem.toLowerCase().trim());
        }
    }

}
