package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Hands out the clients of the other services that this one talks to, as the injector binds them,
 * and HTTP clients by name.
 */
@Singleton
public class ClientComponent {

  private final Injector injector;
  private final Map<String, Client> jerseyClients = new ConcurrentHashMap<>();

  @Inject
  public ClientComponent(Injector injector) {
    this.injector = injector;
  }

  public <T> Supplier<T> getResourceClient(Class<T> resourceClass) {
    // Looked up on each get, so each call receives what the injector's binding gives at that
    // moment.
    return () -> injector.getInstance(resourceClass);
  }

  /**
   * The HTTP client of the given name, made on first use.
   */
  public Client getOrCreateJerseyClient(String name) {
    // One client per name, made at most once even when callers race for it.
    return jerseyClients.computeIfAbsent(name, n -> ClientBuilder.newClient());
  }
}
