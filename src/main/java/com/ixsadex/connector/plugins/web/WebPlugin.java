/*
 * Builds the web connector plugin on each call to get, with WebConfig as its configuration type.
 * WebFetcher is registered under the fetcher name "content" and WebValidator as the validator;
 * both receive a Guice module that adds no bindings of its own.
 */
package com.ixsadex.connector.plugins.web;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.WebFetcher;
import com.ixsadex.connector.plugins.web.validator.WebValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

public class WebPlugin implements ConnectorPluginProvider {

  public ConnectorPlugin get() {
    // Empty module shared by the fetcher and the validator.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
      }
    };

    return ConnectorPlugin.builder(WebConfig.class)
        .withFetcher("content", WebFetcher.class, fetchModule)
        .withValidator(WebValidator.class, fetchModule)
        .build();
  }
}
