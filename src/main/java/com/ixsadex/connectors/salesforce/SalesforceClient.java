/*
 * Declares the client contract the Salesforce connector uses: start it, send GET or form-encoded
 * POST requests that return a wrapped response, set the access token and diagnostic mode, then
 * shut it down; Guice binds it to SalesforceRESTClient by default.
 */
package com.ixsadex.connectors.salesforce;

import com.google.inject.ImplementedBy;
import com.ixsadex.connectors.salesforce.impl.SalesforceRESTClient;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceResponseWrapper;

import org.apache.http.client.entity.UrlEncodedFormEntity;

@ImplementedBy(SalesforceRESTClient.class)
public interface SalesforceClient {
  void start();
  void shutdown();
  SalesforceResponseWrapper doGetRequest(String url) throws Exception;
  SalesforceResponseWrapper doPostRequest(String url, UrlEncodedFormEntity entity) throws Exception;
  void setAccessToken(String accessToken);
  void setDiagnosticMode(boolean diagnosticMode);
}
