/*
 * Implements the client on Apache HttpClient. start builds the underlying client, with an HTTP
 * proxy when the context names one. get and post build their requests and both hand them to
 * performRequest, which runs the call, reads the whole body into bytes and wraps the status, body
 * and headers. requestAccessToken builds an OAuth form and sends it through post. The context is
 * shared state read at every call, so any request needs start first, and a later setContext
 * changes what the following requests use.
 */
package com.ixsadex.connectors.servicenow.client.impl;

import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowRESTClient implements ServiceNowClient{

  private Logger logger = LoggerFactory.getLogger(ServiceNowRESTClient.class);

  /**
   * Null until start runs; shutdown closes it but leaves the reference set.
   */
  private CloseableHttpClient httpclient;
  /**
   * Read on every request for the token, proxy, diagnostic flag and credentials, so changes made
   * to this object show up on the next call.
   */
  private ServiceNowContext context;

  public ServiceNowRESTClient(ServiceNowContext context){
    this.context = context;
  }

  @Override
  public void start(){

    HttpClientBuilder builder = HttpClientBuilder.create();

    // A proxy is set only when both a host and a positive port are present; a port of 0 means the
    // client connects directly.
    if(context.proxyHost != null && context.proxyPort > 0){

      String proxyType = context.proxyType;

      if(proxyType == null){
        proxyType = "http";
      }

      builder.setProxy(new HttpHost(context.proxyHost, context.proxyPort, "http"));
    }

    httpclient = builder.build();
  }

  @Override
  public void shutdown(){
    // Calling shutdown before start does nothing, and a failure while closing is only logged.
    if(httpclient != null){
      try{
        httpclient.close();
      }catch(IOException exc){
        logger.info("Error closing httpClient", exc);
      }

    }
  }

  @Override
  public ServiceNowResponseWrapper get(final String queryURL) throws Exception{

    logger.info("Querying (GET): {}", queryURL);

    HttpGet httpGet = new HttpGet(queryURL);

    // The token is read when the request is built, so a token stored in the context after a
    // refresh is used by the next get.
    Header authorizationHeader = new BasicHeader("Authorization", "Bearer " + context.accessToken);

    httpGet.addHeader(authorizationHeader);

    return performRequest(httpGet);
  }

  @Override
  public ServiceNowResponseWrapper post(final String queryURL, final UrlEncodedFormEntity entity) throws Exception{

    logger.info("Querying (POST): {}", queryURL);

    HttpPost httpPost = new HttpPost(queryURL);
    // No Authorization header is added here; the token request relies on this, since its
    // credentials travel in the form body instead.
    httpPost.setEntity(entity);

    return performRequest(httpPost);
  }

  /**
   * Statuses other than 200 are returned like any other and are not thrown; exceptions from
   * execute or from reading the body propagate only after the cleanup in finally has run.
   */
  private ServiceNowResponseWrapper performRequest(HttpRequestBase httpRequest) throws Exception{

    CloseableHttpResponse closeableHttpResponse = null;
    HttpEntity httpResponseEntity = null;
    InputStream responseInputStream = null;
    try {

      closeableHttpResponse = httpclient.execute(httpRequest);

      /**
       * Get http status
       */
      int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();

      logger.info("response status: {}", httpStatus);

      /**
       * Fetch the response content
       */
      httpResponseEntity = closeableHttpResponse.getEntity();

      // In diagnostic mode every response header is logged, one per line, before the body is read.
      if(context.diagnosticMode){
        StringBuilder stringBuilder = new StringBuilder();

        for(Header currentHeader : closeableHttpResponse.getAllHeaders()){
          stringBuilder.append("Header :").append(currentHeader.getName()).append(" - ").append(currentHeader.getValue()).append("\n");
        }

        logger.info("\nResponse headers:\n{}", stringBuilder.toString());
      }

      responseInputStream = httpResponseEntity.getContent();
      // The whole body is copied into memory here, because the stream is closed in finally before
      // the caller sees the result.
      byte[] bytes = IOUtils.toByteArray(responseInputStream);

      // Only an exact 200 skips this; a 201 or 204 also logs its body, decoded as UTF-8.
      if(httpStatus != 200){
        logger.info("Request error:\n{}", new String(bytes, "UTF-8"));
      }

      ServiceNowResponseWrapper response = new ServiceNowResponseWrapper();
      response.body = bytes;
      response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
      response.headers = Arrays.asList(closeableHttpResponse.getAllHeaders());

      return response;
    }finally{
      // Cleanup closes the response, then the stream, then consumes the entity; an IOException is
      // logged rather than thrown, so it never replaces the returned response.
      try{
        if(closeableHttpResponse != null)
          closeableHttpResponse.close();

        if(responseInputStream != null)
          responseInputStream.close();

        if(httpResponseEntity != null)
          EntityUtils.consume(httpResponseEntity);
      }catch(IOException exc){
        logger.info("Error closing response streams", exc);
      }

    }

  }

  @Override
  public ServiceNowResponseWrapper requestAccessToken(final boolean isRefreshTokenRequest) throws UnsupportedEncodingException, Exception{

    List<NameValuePair> parameters = null;
    // A first request uses the password grant with the user's credentials; a refresh sends the
    // stored refresh token instead. Both send the OAuth client id and secret.
    if(!isRefreshTokenRequest){
      parameters = new ArrayList<>();
      parameters.add(new BasicNameValuePair("grant_type", "password"));
      parameters.add(new BasicNameValuePair("client_id", context.oauthApplicationClientId));
      parameters.add(new BasicNameValuePair("client_secret", context.oauthApplicationClientSecret));
      parameters.add(new BasicNameValuePair("username", context.username));
      parameters.add(new BasicNameValuePair("password", context.password));
    }else{
      parameters = new ArrayList<>();
      parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
      parameters.add(new BasicNameValuePair("client_id", context.oauthApplicationClientId));
      parameters.add(new BasicNameValuePair("client_secret", context.oauthApplicationClientSecret));
      parameters.add(new BasicNameValuePair("refresh_token", context.refreshToken));
    }

    // The endpoint is instanceURL with "/oauth_token.do" appended, so an instanceURL ending in a
    // slash gives a double slash. The raw response is returned, and the caller must parse it and
    // store the tokens in the context.
    return post(context.instanceURL + "/oauth_token.do", new UrlEncodedFormEntity(parameters));
  }


  @Override
  public void setContext(final ServiceNowContext context) {
    this.context = context;
  }
}
