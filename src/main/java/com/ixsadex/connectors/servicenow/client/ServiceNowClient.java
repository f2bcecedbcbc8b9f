/*
 * Declares the ServiceNow HTTP client contract: start it before any request and shut it down
 * afterwards, send GET and form-encoded POST calls that return a response wrapper, request a new
 * or refreshed OAuth token, and replace the context that supplies its settings.
 */
package com.ixsadex.connectors.servicenow.client;

import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;

public interface ServiceNowClient {

  void start();

  void shutdown();

  ServiceNowResponseWrapper get(final String queryURL) throws Exception;

  ServiceNowResponseWrapper post(final String queryURL, final UrlEncodedFormEntity entity) throws Exception;

  ServiceNowResponseWrapper requestAccessToken(final boolean isRefreshTokenRequest) throws UnsupportedEncodingException, Exception;

  void setContext(ServiceNowContext connectorContext);
}
