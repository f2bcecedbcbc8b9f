package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.function.Supplier;

/**
 * Hands out the clients of the other services that this one talks to, as the injector binds them.
 */
@Singleton
public class ClientComponent {

  private final Injector injector;

  @Inject
  public ClientComponent(Injector injector) {
    this.injector = injector;
  }

  public <T> Supplier<T> getResourceClient(Class<T> resourceClass) {
    return () -> injector.getInstance(resourceClass);
  }
}
