/*
 * Holds a connector's configuration as a plain mutable bean. It covers MongoDB connection details
 * (URL, host and credential lists as maps, read preference, tag sets), Solr target settings, and
 * queue, thread and commit sizes. Nothing is validated or derived: each setter stores its argument
 * as given and each getter returns it. Fields left unset keep their initializers: commit frequency
 * 100, oplog processing on, index clearing off, counts and sizes 0, and object references null.
 */
package com.ixsadex.mongodb;

import com.ixsadex.connectors.mongodb.MongoDBReadPreference;

import java.util.List;
import java.util.Map;

/**
 * Connector configuration property getters and setters
 */
public class ConnectorProperties {

    /**
     * Each entry is a map of credential properties. The list is kept by reference and is not
     * copied.
     */
    private List<Map<String, Object>> mongoDbListCredentials;
    /**
     * Each entry is a map of host properties, kept by reference like the credential list.
     */
    private List<Map<String, Object>> mongoDbListHosts;
    private String mongoDbUrl;
    private String solrUrl = null;
    private boolean clearSolrIndex = false;
    private int solrServerThreadCount = 0;
    private int solrQueueSize = 0;
    private String documentConverterClass;
    private String namespaceInclusions;
    /**
     * Starts at 100, unlike the other numeric settings here, which start at 0.
     */
    private int solrCommitFrequency = 100;
    private boolean processOplog = true;
    private int documentQueueSize = 0;
    /**
     * Stored as a primitive int even though its accessors use Integer.
     */
    private int batchSizeCommit = 0;
    private MongoDBReadPreference readPreferences;
    /**
     * Each entry is a map describing one tag set; the list stays null until set.
     */
    private List<Map<String, Object>> tagSetList;

    
    public String getMongoDbUrl() {
        return mongoDbUrl;
    }

    public void setMongoDbUrl(String mongoDbUrl) {
        this.mongoDbUrl = mongoDbUrl;
    }

    public void setMongoDbListHosts(List<Map<String, Object>> listHosts) {
        this.mongoDbListHosts = listHosts;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this
     * configuration.
     */
    public List<Map<String, Object>> getMongoDbListHosts() {
        return mongoDbListHosts;
    }

    public void setMongoDbListCredentials(List<Map<String, Object>> listCredentials) {
        this.mongoDbListCredentials = listCredentials;
    }

    public List<Map<String, Object>> getMongoDbListCredentials() {
        return mongoDbListCredentials;
    }
    
    public String getSolrUrl() {
        return solrUrl;
    }

    public void setSolrUrl(String solrUrl) {
        this.solrUrl = solrUrl;
    }
    
    public String getDocumentConverterClass() {
        return documentConverterClass;
    }

    public void setDocumentConverterClass(String converter) {
        this.documentConverterClass = converter;
    }
    
    public boolean isClearSolrIndex() {
        return clearSolrIndex;
    }

    public void setClearSolrIndex(boolean clear) {
        this.clearSolrIndex = clear;
    }

    public int getSolrServerThreadCount() {
        return solrServerThreadCount;
    }

    public void setSolrServerThreadCount(int numThreads) {
        this.solrServerThreadCount = numThreads;
    }

    public int getSolrQueueSize() {
        return solrQueueSize;
    }

    public void setSolrQueueSize(int solrQueueSize) {
        this.solrQueueSize = solrQueueSize;
    }
    
    public String getNamespaceInclusions() {
    	return namespaceInclusions;
    }
    
    public void setNamespaceInclusions(String namespaceInclusions) {
    	this.namespaceInclusions = namespaceInclusions;
    }
    
    public int getSolrCommitFrequency() {
        return solrCommitFrequency;
    }

    public void setSolrCommitFrequency(int solrCommitFrequency) {
        this.solrCommitFrequency = solrCommitFrequency;
    }
    
    public boolean getProcessOplog(){
        return processOplog;
    }
    
    public void setProcessOplog(boolean processOplog) {
        this.processOplog = processOplog;
    }
    /**
     * Boxes the stored int, so this never returns null even though its type is Integer.
     */
    public Integer getBatchSizeCommit() {
        return batchSizeCommit;
    }
    /**
     * Unboxes its argument, so a null value throws NullPointerException and the previous value
     * stays in place.
     */
    public void setBatchSizeCommit(Integer batchSizeCommit) {
        this.batchSizeCommit = batchSizeCommit;
    }
    
    public int getDocumentQueueSize() {
        return this.documentQueueSize;
    }

    public void setDocumentQueueSize(int size) {
        this.documentQueueSize = size;
    }

    public void setReadPreferences(MongoDBReadPreference readPreferences) {
        this.readPreferences = readPreferences;
    }

    public MongoDBReadPreference getReadPreference() {
        return readPreferences;
    }

    public void setTagSetList(List<Map<String, Object>> tagSetList) {
        this.tagSetList = tagSetList;
    }

    /**
     * Returns the same list instance that was passed to setTagSetList, or null if it was never
     * set.
     */
    public List<Map<String, Object>> getTagSetList() {
        return tagSetList;
    }
}
