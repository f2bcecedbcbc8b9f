/*
 * Runs a call on a client of another service, up to MAX_TRIES times, with no pause between tries.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls another service's client, trying again a few times when the call fails.
 */
@Singleton
public class ClientFactory {

  public static final int MAX_TRIES = 3;

  private static final Logger LOG = LoggerFactory.getLogger(ClientFactory.class);

  /**
   * A call on a client, which may fail.
   */
  public interface ClientCall<T> {
    void call(T client) throws Exception;
  }

  private final ClientComponent clients;

  @Inject
  public ClientFactory(ClientComponent clients) {
    this.clients = clients;
  }

  public <T> void executeWithRetries(Class<T> resourceClass, ClientCall<T> call) throws RESTError {
    Exception last = null;
    for (int i = 0; i < MAX_TRIES; i++) {
      try {
        // The client is looked up again on each try, through the injector.
        call.call(clients.getResourceClient(resourceClass).get());
        return;
      } catch (Exception e) {
        LOG.debug("Call to {} failed, try {}", resourceClass.getSimpleName(), i + 1, e);
        last = e;
      }
    }
    // After the last failed try, a RESTError is rethrown as is and any other exception is wrapped
    // as a 503 General error; a RESTError is still retried before that.
    throw last instanceof RESTError ? (RESTError) last
        : new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General, last);
  }
}
