/*
 * Validates connector settings: when the context asks for a run, it opens the client and tests
 * login against the first configured bucket. Any exception becomes one validation error on the
 * buckets field, using the cause's message when there is one; otherwise the result carries no
 * errors.
 */
package com.ixsadex.connector.plugins.couchbase.fetcher;

import com.ixsadex.connector.plugins.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.plugins.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import javax.inject.Inject;

public class CouchBaseValidationComponent implements ValidationComponent {
  private final CouchBaseConfig config;
  private final CouchBaseClient client;

  @Inject
  public CouchBaseValidationComponent(CouchBaseConfig config, CouchBaseClient client) {
    this.config = config;
    this.client = client;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(config);

    if (validationContext.isRun()) {
      try {
        client.open();
        // An empty bucket list makes get(0) throw, and the catch below reports that like a failed
        // login.
        client.testLogin(config.properties().buckets().get(0));
      } catch (Exception e) {
        String message = e.getMessage();
        // The cause's message replaces the outer one whenever a cause exists.
        if (e.getCause() != null) {
          message = e.getCause().getMessage();
        }
        builder.withErrors(new ValidationError("buckets", config.properties().buckets(), null, message));
      }
    }

    return builder.build();
  }
}
