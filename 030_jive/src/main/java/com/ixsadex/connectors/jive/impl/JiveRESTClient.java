/*
 * Sends authenticated GET and POST requests to a Jive server through a pooled Apache HttpClient
 * and returns each status and body as a JiveResponseWrapper. start() must run before any request,
 * because it stores the JiveContext, builds the client and creates the delay queue that later
 * calls read. get() and post() only attach an Authorization header and pass the request to
 * performRequest(). performRequest() can wait on the shared delay queue, then executes the
 * request, reads the whole body and closes the response. Failures are retried at two levels: the
 * HttpClient retry handler repeats requests that hit an IOException, and a guava-retrying Retryer
 * repeats the whole attempt when the status is from 500 to 507.
 */
package com.ixsadex.connectors.jive.impl;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.ixsadex.connectors.jive.JiveClient;
import com.ixsadex.connectors.jive.exception.JiveInternalServerException;
import com.ixsadex.connectors.jive.util.JiveDelayedImpl;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Client implementation for the Jive Connector
 */
public class JiveRESTClient implements JiveClient {

  private Logger logger = LoggerFactory.getLogger(JiveRESTClient.class);

  private CloseableHttpClient httpclient;

  /**
   * Read from the context in start(); in this class it only decides whether the start-up message
   * is logged.
   */
  private boolean diagnosticMode;

  /**
   * Set through setAccessToken() and sent as a Bearer token on GET requests when context.useOAuth
   * is true; POST requests never use it.
   */
  private String accessToken;
  private int requestThreadCount;
  private int timeout;

  private JiveContext context;

  /**
   * Shared by all requests on this client, so a requestDelay spaces out calls made from different
   * threads as well as from one thread.
   */
  private DelayQueue<JiveDelayedImpl> delayedQueue;

  // Start client
  public void start(JiveContext context) {
    this.context = context;
    diagnosticMode = context.diagnosticMode;

    requestThreadCount = context.fetchThreads;
    timeout = context.requestTimeout;

    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", SSLConnectionSocketFactory.getSocketFactory())
            .build());
    // Each route allows a few more connections than there are fetch threads, for example
    // fetchThreads 4 gives 6 connections per route.
    manager.setDefaultMaxPerRoute(requestThreadCount + 2);
    // A negative value turns off the check of idle pooled connections before they are reused.
    manager.setValidateAfterInactivity(-1);

    // The one timeout value, in milliseconds, covers connecting, reading the socket and waiting
    // for a free pooled connection.
    RequestConfig defaultRequestConfig = RequestConfig.custom()
        .setCookieSpec(CookieSpecs.DEFAULT)
        .setExpectContinueEnabled(true)
        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
        .setSocketTimeout(timeout)
        .setConnectTimeout(timeout)
        .setConnectionRequestTimeout(timeout)
        .build();

    HttpClientBuilder builder = HttpClients.custom()
        .setConnectionManager(manager)
        .setUserAgent("Ixsadex-jive")
        .setDefaultCookieStore(new BasicCookieStore())
        .setDefaultRequestConfig(defaultRequestConfig)
        .setRetryHandler(new HttpRequestRetryHandler() {
          @Override
          public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // Called by HttpClient only for IOExceptions, so error statuses never reach this
            // handler; those are handled by the Retryer in performRequest().
            HttpRequest httpRequest = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            String requestString = httpRequest.getRequestLine().getMethod() + " - " + httpRequest.getRequestLine().getUri();
            logger.warn("Retrying failed request: [{}], executionCount: [{}], Exception:", requestString, executionCount, exception);
            // With maxRetryExecutions 3, failures on executions 1 to 3 are retried and the fourth
            // failure gives up.
            if (executionCount > JiveRESTClient.this.context.maxRetryExecutions) {
              JiveRESTClient.this.logger.info("Maximum tries reached");
              // Do not retry if over max retry count
              return false;
            }
            if (exception instanceof NoHttpResponseException) {
              // Retry if the server dropped connection on us
              JiveRESTClient.this.logger.warn("No response from the server, retrying the request after {} ms", JiveRESTClient.this.context.retryDelay);
            }
            try {
              // The back-off grows linearly; for example retryDelay 500 and executionCount 3 sleep
              // 1500 ms. An interrupt only ends the wait early and is logged, and the request is
              // still retried.
              Thread.sleep(JiveRESTClient.this.context.retryDelay * executionCount);
            } catch (InterruptedException e) {
              JiveRESTClient.this.logger.error("Error while waiting for retry request", e);
            }
            return true;
          }
        });

    if (context.proxy != null) {
      logger.info("Adding proxy to JiveRESTClient: [{}]", context.proxy.toString());
      builder.setProxy(context.proxy);
    }

    // The client is built once per start() and used by every request until shutdown() or
    // setHttpClient() replaces it.
    httpclient = builder.build();

    delayedQueue = new DelayQueue<>();

    if (diagnosticMode) {
      logger.info("JiveRESTClient started");
    }
  }

  /**
   * Closes whichever client is current, including one injected through setHttpClient(); does
   * nothing if no client was ever set.
   */
  public void shutdown() {
    if (httpclient != null) {
      try {
        httpclient.close();
      } catch (IOException e) {
        logger.info("Error closing httpClient", e);
      }
    }
  }

  public JiveResponseWrapper get(String queryURL) throws Exception {

      String query = queryURL.toString();
      logger.info("Querying: {} ", query);
      HttpGet httpGet = new HttpGet(query);
      // Credentials are read from the context on each call, so a change to useOAuth or to the
      // token takes effect on the next GET.
      if (context.useOAuth) {
        addAccessTokenHeader(httpGet);
      } else {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(context.username, context.password);
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        // BasicScheme builds the Basic Authorization header up front, so the request does not need
        // a 401 challenge first.
        httpGet.addHeader(new BasicScheme().authenticate(credentialsProvider.getCredentials(AuthScope.ANY), httpGet, new BasicHttpContext()));
      }
      return performRequest(httpGet, null);
  }

  /**
   * Authenticates with the given clientId and clientSecret as Basic credentials, not with the
   * context's username or access token, and sends the form entity as the body.
   */
  public JiveResponseWrapper post(String queryURL, String clientId, String clientSecret, UrlEncodedFormEntity requestEntity) throws Exception {

    logger.info("Querying: {}", queryURL.toString());
    HttpPost httpPost = new HttpPost(queryURL);
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(clientId, clientSecret);
    credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    httpPost.addHeader(new BasicScheme().authenticate(credentialsProvider.getCredentials(AuthScope.ANY), httpPost, new BasicHttpContext()));

    return performRequest(httpPost, requestEntity);
  }

  private JiveResponseWrapper performRequest(HttpRequestBase httpRequest, HttpEntity httpEntity) throws Exception {
    JiveResponseWrapper responseWrapper;
    try {
      // Each Retryer attempt runs the whole lambda again: it sets the entity, waits on the delay
      // queue, executes the request and reads the body.
      responseWrapper = this.<JiveResponseWrapper>getRetryer().call(() -> {
        if (httpEntity != null && httpRequest instanceof HttpPost) {
          ((HttpPost) httpRequest).setEntity(httpEntity);
        }
        CloseableHttpResponse closeableHttpResponse = null;
        HttpEntity httpResponseEntity = null;
        InputStream responseInputStream = null;
        try {
          // take() blocks until an element in the shared queue has used up its delay, so a
          // positive requestDelay spaces out the requests; zero or a negative value skips the
          // wait.
          if (this.context.requestDelay > 0) {
            this.delayedQueue.put(new JiveDelayedImpl(this.context.requestDelay));
            this.logger.debug("Waiting to execute the request: {}", httpRequest.getURI());
            this.delayedQueue.take();
            this.logger.debug("Executing request, {}", httpRequest.getURI());
          }

          long startTime = System.currentTimeMillis();
          closeableHttpResponse = this.httpclient.execute(httpRequest);
          long endTime = System.currentTimeMillis();
          int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
          logger.info("response status: [{}], request time: {} ms", httpStatus, (endTime - startTime));
          responseInputStream = closeableHttpResponse.getEntity().getContent();
          // The body is copied into memory before the finally block closes the response, so the
          // returned wrapper stays readable after the stream is gone.
          byte[] bytes = IOUtils.toByteArray(responseInputStream);
          // Non-2xx bodies are logged, but 4xx and other non-5xx statuses are still returned to
          // the caller as normal results.
          if (httpStatus < 200 || httpStatus >= 300) {
            this.logger.warn("Request error:\n{}", new String(bytes, "UTF-8"));
          }

          JiveResponseWrapper response = new JiveResponseWrapper();
          response.body = bytes;
          response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();

          // Statuses 500 to 507 throw JiveInternalServerException, and only that type makes the
          // Retryer try again. The body already read for that attempt is thrown away.
          if (httpStatus >= HttpStatus.SC_INTERNAL_SERVER_ERROR && httpStatus <= HttpStatus.SC_INSUFFICIENT_STORAGE) {
            throw new JiveInternalServerException("Got an Internal server error in the response");
          }
          return response;
        } finally {
          try {
            if (closeableHttpResponse != null) {
              closeableHttpResponse.close();
            }

            if (responseInputStream != null) {
              responseInputStream.close();
            }

            if (httpResponseEntity != null) {
              EntityUtils.consume(httpResponseEntity);
            }
          } catch (IOException e) {
            this.logger.info("Error closing response streams", e);
          }
        }
      });
    } catch (Exception e) {
      // When retries run out or another exception occurs, the exception from the Retryer's call()
      // reaches the caller as it is.
      throw e;
    }

    return responseWrapper;
  }

  public byte[] getContentData(String contentURL) throws Exception {
    // An error status still produces a wrapper, so the bytes returned here can be an error body;
    // an empty array is returned only when the body is null.
    JiveResponseWrapper responseWrapper = get(contentURL);

    if (responseWrapper.body != null) {
      return responseWrapper.body;
    } else {
      return new byte[0];
    }
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * Adds the header as "Bearer " followed by whatever token is stored at the time of the call.
   */
  private void addAccessTokenHeader(HttpGet httpGet) {
    Header authorizationHeader = new BasicHeader("Authorization", "Bearer " + accessToken);
    httpGet.addHeader(authorizationHeader);
  }

  /**
   * A new Retryer is built for each request, so maxRetryExecutions is read from the context every
   * time.
   */
  private <T> Retryer<T> getRetryer() {
    Retryer<T> retryer = RetryerBuilder.<T>newBuilder()
        .retryIfExceptionOfType(JiveInternalServerException.class)
        .withRetryListener(new RetryListener() {
          @Override
          public <V> void onRetry(Attempt<V> attempt) {
            // Failed attempts are logged at warn level with their cause; successful attempts are
            // logged only at debug level.
            if (attempt.hasException()) {
              JiveRESTClient.this.logger.warn("Error: {}, retry: [{}]", attempt.getExceptionCause().getMessage(), attempt.getAttemptNumber(), attempt.getExceptionCause());
            } else if (attempt.hasResult()) {
                JiveRESTClient.this.logger.debug("Attempt [{}] was successful, result: [{}]", attempt.getAttemptNumber(), attempt.getResult());
            }
          }
        })
        .withWaitStrategy(WaitStrategies.exponentialWait(1000, 4, TimeUnit.MINUTES))
        .withStopStrategy(StopStrategies.stopAfterAttempt((int) JiveRESTClient.this.context.maxRetryExecutions))
        .build();

    return retryer;
  }

  /**
   * Replaces the client that start() built; the context and delay queue from start() are still
   * needed for requests.
   */
  public void setHttpClient(CloseableHttpClient httpClient) {
    this.httpclient = httpClient;
  }


}
