/*
 * Collects what a connector plug-in registers. A Builder is created with the configuration class,
 * gathers named fetcher components and at most one validator component, and build hands its state
 * to the private constructor. Each Component pairs a class with the Guice modules its instances
 * are injected from, and getFetcher looks fetchers up by name.
 */
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a connector plug-in is made of: its configuration interface, its fetchers by name and its
 * validator, each with the Guice modules that build it.
 */
public final class ConnectorPlugin {

  private final Class<? extends ConnectorConfig<?>> configClass;
  /**
   * Keyed by fetcher name in registration order; a name registered twice keeps only the last
   * component.
   */
  private final Map<String, Component<? extends ContentFetcher>> fetchers;
  private final Component<? extends ValidationComponent> validator;

  private ConnectorPlugin(Builder builder) {
    this.configClass = builder.configClass;
    this.fetchers = builder.fetchers;
    this.validator = builder.validator;
  }

  public static Builder builder(Class<? extends ConnectorConfig<?>> configClass) {
    return new Builder(configClass);
  }

  public Class<? extends ConnectorConfig<?>> getConfigClass() {
    return configClass;
  }

  /**
   * Returns null when no fetcher was registered under the name.
   */
  public Component<? extends ContentFetcher> getFetcher(String name) {
    return fetchers.get(name);
  }

  /**
   * Null when withValidator was never called on the builder.
   */
  public Component<? extends ValidationComponent> getValidator() {
    return validator;
  }

  /**
   * A class of the plug-in and the modules its instances are injected from.
   */
  public static final class Component<T> {
    private final Class<T> type;
    private final List<Module> modules;

    Component(Class<T> type, Module... modules) {
      this.type = type;
      // Arrays.asList wraps the varargs array, so the list is fixed-size; a call with no modules
      // yields an empty list.
      this.modules = Arrays.asList(modules);
    }

    public Class<T> getType() {
      return type;
    }

    public List<Module> getModules() {
      return modules;
    }
  }

  public static final class Builder {
    private final Class<? extends ConnectorConfig<?>> configClass;
    private final Map<String, Component<? extends ContentFetcher>> fetchers = new LinkedHashMap<>();
    private Component<? extends ValidationComponent> validator;

    private Builder(Class<? extends ConnectorConfig<?>> configClass) {
      this.configClass = configClass;
    }

    public <F extends ContentFetcher> Builder withFetcher(String name, Class<F> fetcher, Module... modules) {
      fetchers.put(name, new Component<>(fetcher, modules));
      return this;
    }

    /**
     * A second call replaces the earlier validator rather than adding another.
     */
    public <V extends ValidationComponent> Builder withValidator(Class<V> validator, Module... modules) {
      this.validator = new Component<>(validator, modules);
      return this;
    }

    public ConnectorPlugin build() {
      return new ConnectorPlugin(this);
    }
  }
}
