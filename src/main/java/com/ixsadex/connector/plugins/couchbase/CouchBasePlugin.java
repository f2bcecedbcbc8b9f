/*
 * Assembles the connector plugin for the CouchBaseConfig type from one fetcher, registered under
 * the name content, and one validator. Both receive the same Guice module. That module binds
 * CouchBaseClient to CouchBaseClientProvider, so either component can have a client injected that
 * is built from the configured properties.
 */
package com.ixsadex.connector.plugins.couchbase;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.plugins.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseConfig;
import com.ixsadex.connector.plugins.couchbase.fetcher.CouchBaseContentFetcher;
import com.ixsadex.connector.plugins.couchbase.fetcher.CouchBaseValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

public class CouchBasePlugin implements ConnectorPluginProvider {
    @Override
    @SuppressWarnings("unchecked")
    public ConnectorPlugin get() {
        AbstractModule nonGenModule = new AbstractModule() {
            @Override
            protected void configure() {
                // No scope is set on this binding, so Guice calls the provider's get for each
                // injection and every injection point receives its own fresh client.
                bind(CouchBaseClient.class).toProvider(CouchBaseClientProvider.class);
            }
        };
        return ConnectorPlugin.builder(CouchBaseConfig.class)
                .withFetcher("content", CouchBaseContentFetcher.class, nonGenModule)
                .withValidator(CouchBaseValidationComponent.class, nonGenModule).build();
    }
}
