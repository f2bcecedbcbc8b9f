/*
 * Supplies CouchBaseClient instances for injection from the injected CouchBaseConfig. It reads the
 * auth, timeout and SSL groups from the config's properties and passes them to the client
 * constructor. Each get call builds a new DefaultCouchbaseClient with its own environment and
 * cluster. The provider does not call open, so credentials are not applied at this point.
 */
package com.ixsadex.connector.plugins.couchbase;

import com.ixsadex.connector.plugins.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.plugins.couchbase.client.DefaultCouchbaseClient;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseConfig;

import javax.inject.Inject;
import javax.inject.Provider;

public class CouchBaseClientProvider implements Provider<CouchBaseClient> {

    private final CouchBaseConfig config;

    @Inject
    CouchBaseClientProvider(CouchBaseConfig config) {
        this.config = config;
    }

    @Override
    public CouchBaseClient get() {
        return new DefaultCouchbaseClient(
                config.properties().authProp(),
                config.properties().timeoutProp(),
                config.properties().sslProp()
        );
    }
}
