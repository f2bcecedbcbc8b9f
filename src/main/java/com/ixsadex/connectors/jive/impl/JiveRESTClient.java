/*
 * Sends GET and POST calls to a Jive REST API through a pooled Apache HttpClient and returns each
 * status and body as a JiveResponseWrapper. start must run before any request: it builds the
 * client with timeouts, a transport-level retry handler, an optional proxy and optional SPNEGO
 * login. When SPNEGO is on, it also adds an interceptor that re-quotes two Jive security cookies.
 * get and post pick an auth header, fetch SSO cookies when SPNEGO is set, then pass through
 * performRequest. performRequest throttles through a shared DelayQueue and runs the call inside a
 * Retryer that repeats it on 5xx replies. The cookie store is shared between the client and the
 * SPNEGO cookie fetch, and shutdown closes the client.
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
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.http.SpnegoHttpClientUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveRESTClient implements JiveClient {

  private Logger logger = LoggerFactory.getLogger(JiveRESTClient.class);

  /**
   * Null until start or setHttpClient assigns it, which is why shutdown checks it first.
   */
  private CloseableHttpClient httpclient;
  private boolean diagnosticMode;

  /**
   * Read only when context.useOAuth is set, so setAccessToken has to be called before get in that
   * mode.
   */
  private String accessToken;

  private int requestThreadCount;
  private int timeout;

  private JiveContext context;
  /**
   * Shared by all request threads: each request puts one delayed element and then blocks on take
   * until some element's delay has expired, which spaces requests by roughly context.requestDelay.
   */
  private DelayQueue<JiveDelayedImpl> delayedQueue;
  /**
   * The same instance is the client's default store and is handed to the SPNEGO cookie fetch, so
   * SSO cookies it stores are sent on later requests.
   */
  private BasicCookieStore cookieStore;

  @Override
  public void start(JiveContext context) {
    this.context = context;
    this.diagnosticMode = context.diagnosticMode;

    requestThreadCount = context.fetchThreads;
    timeout = context.requestTimeout;

    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", SSLConnectionSocketFactory.getSocketFactory())
            .build());
    // Up to fetchThreads + 2 pooled connections per route, e.g. 4 fetch threads allow 6
    // connections to the Jive host.
    connectionManager.setDefaultMaxPerRoute(requestThreadCount + 2);
    // A non-positive value turns off the pool's stale-connection check after idle periods.
    connectionManager.setValidateAfterInactivity(-1);

    // One timeout value in milliseconds covers connect, socket read and waiting for a pooled
    // connection. The auth scheme list sets the order in which server challenges are answered.
    RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setCookieSpec(CookieSpecs.DEFAULT)
            .setExpectContinueEnabled(true)
            .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.SPNEGO, AuthSchemes.KERBEROS, AuthSchemes.BASIC))
            .setSocketTimeout(timeout)
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .build();

    cookieStore = new BasicCookieStore();

    HttpClientBuilder clientBuilder = HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setUserAgent("Ixsadex-jive")
            .setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(defaultRequestConfig)
            .setRetryHandler((exception, executionCount, context1) -> {
              // This handler covers I/O failures inside a single execute call and is separate from
              // the Retryer in performRequest, so one Retryer attempt may itself be retried here.
              HttpRequest httpRequest = (HttpRequest) context1.getAttribute(ExecutionContext.HTTP_REQUEST);
              String requestString = httpRequest.getRequestLine().getMethod() + " - " + httpRequest.getRequestLine().getUri();

              logger.warn("Retrying failed request: [{}], executionCount: [{}], Exception:", requestString, executionCount, exception);

              // executionCount starts at 1 on the first failure, so with maxRetryExecutions 3 the
              // request is retried for counts 1 to 3 and abandoned at 4.
              if (executionCount > this.context.maxRetryExecutions) {
                logger.info("Maximum tries reached");
                return false;
              }

              // A dropped connection is only logged specially; it goes on to the same delayed
              // retry as any other exception.
              if (exception instanceof NoHttpResponseException) {
                //Retry if the server dropped connection on us
                logger.warn("No response from the server, retrying the request after {} ms", this.context.retryDelay);
              }

              try {
                // Linear backoff: with retryDelay 1000 the waits are 1000, 2000 and 3000 ms for
                // counts 1, 2 and 3. An interrupt only cuts the wait short, and the retry still
                // happens.
                Thread.sleep(this.context.retryDelay * executionCount);
              } catch (InterruptedException e) {
                logger.error("Error while waiting for retry request", e);
              }
              return true;
            });

    if (context.proxy != null) {
      logger.info("Adding proxy to JiveRESTClient: [{}]", context.proxy.toString());
      clientBuilder.setProxy(context.proxy);
    }
  
    // The login context is initialised before the builder is configured for SPNEGO, and a failure
    // aborts start.
    SpnegoAuth spnegoAuth = context.spnegoAuth;
    if (spnegoAuth != null) {
      try {
        context.spnegoAuth.initLoginContext();
      } catch (Exception e) {
        throw new RuntimeException("Could not initialize spnego login context", e);
      }
      SpnegoHttpClientUtil.configureHttpClientBuilder(clientBuilder, spnegoAuth);      
      // The cookie interceptor is installed only in the SPNEGO case.
      addHttpRequestInterceptorToFixCookieValues(context, clientBuilder);
    }
    
    // The delay queue is created here, so performRequest cannot run before start.
    this.httpclient = clientBuilder.build();
    delayedQueue = new DelayQueue<>();
    if (diagnosticMode) {
      logger.info("JiveRESTClient started");
    }
  }

  private void addHttpRequestInterceptorToFixCookieValues(JiveContext context, HttpClientBuilder clientBuilder) {
    // For kerberos - Jive uses 2 cookie values that are case sensitive and surrounded by quotes
    // However the default cookie policy removes the quotes so the cookie value is incorrect for us.
    // So add this interceptor to fix it.
    if (StringUtils.isNotBlank(context.kerberosSSOEndpoint)) {
      // Added first so it runs before the client's own interceptors build the Cookie header from
      // the store, letting the fixed values go out on this request.
      clientBuilder.addInterceptorFirst((HttpRequestInterceptor) (httpRequest, httpContext) -> {
        if (httpContext instanceof HttpClientContext) {
          HttpClientContext httpClientContext = (HttpClientContext) httpContext;
          CookieStore cookieStore = httpClientContext.getCookieStore();
          // Values are changed in place in the store, so the fix also holds for later requests;
          // only BasicClientCookie instances can be updated.
          for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie instanceof BasicClientCookie) {
              if (cookie.getName().equals("jive.security.info") || cookie.getName().equals("jive.security.context")) {
                BasicClientCookie basicClientCookie = (BasicClientCookie) cookie;

                // if it already has the quotes don't update it!
                if (!cookie.getValue().startsWith("\"") || !cookie.getValue().endsWith("\"")) {
                  // Inner quotes are stripped before wrapping, e.g. abc becomes "abc" and "abc
                  // becomes "abc".
                  String fixedValue = "\"" + StringUtils.replace(cookie.getValue(), "\"", "") + "\"";
                  if (diagnosticMode) {
                    logger.info("Fixing cookieName={} because httpclient incorrectly removed quotes from its value. oldCookieValue={}, newCookieValue={}",
                        cookie.getName(), cookie.getValue(), fixedValue);
                  }
                  basicClientCookie.setValue(fixedValue);
                }
              }
            }
          }
        }
      });
    }
  }

  @Override
  public void shutdown() {
    if (httpclient != null) {
      try {
        httpclient.close();
      } catch (IOException e) {
        logger.info("Error closing httpClient", e);
      }
    }
  }

  @Override
  public JiveResponseWrapper get(String queryURL) throws Exception {

    // SSO cookies must be in the store before the request is executed, because the client reads
    // them from the store at execution time.
    fetchSSOLoginCookiesIfNeeded();

    String query = queryURL.toString();
    logger.info("Querying: {} ", query);

    HttpGet queryGet = new HttpGet(query);

    // OAuth takes precedence. Preemptive Basic auth from the context credentials is used only
    // without SPNEGO, and with SPNEGO no header is added, leaving auth to the configured schemes.
    if(this.context.useOAuth) {
      addAccessTokenHeader(queryGet);
    } else if(context.spnegoAuth == null) {
      // Add Basic Auth Headers
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      Credentials defaultCredentials = new UsernamePasswordCredentials(context.username, context.password);
      credentialsProvider.setCredentials(AuthScope.ANY, defaultCredentials);
      // Generate the BASIC auth header for this request
      BasicScheme scheme = new BasicScheme();
      // BasicScheme.authenticate builds the Authorization header from the credentials, so it is
      // sent on the first attempt instead of after a 401 challenge.
      queryGet.addHeader(scheme.authenticate(credentialsProvider.getCredentials(AuthScope.ANY), queryGet, new BasicHttpContext()));
    }

    return performRequest(queryGet, null);
  }

  @Override
  public JiveResponseWrapper post(String queryURL, String clientId, String clientSecret, UrlEncodedFormEntity requestEntity) throws Exception {

    fetchSSOLoginCookiesIfNeeded();

    logger.info("Querying: {}", queryURL.toString());

    HttpPost httpPost = new HttpPost(queryURL);

    // POST always sends Basic auth built from the given clientId and clientSecret, whatever
    // useOAuth says.
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    Credentials defaultCredentials = new UsernamePasswordCredentials(clientId, clientSecret);
    credentialsProvider.setCredentials(AuthScope.ANY, defaultCredentials);

    BasicScheme scheme = new BasicScheme();
    httpPost.addHeader(scheme.authenticate(credentialsProvider.getCredentials(AuthScope.ANY), httpPost, new BasicHttpContext()));

    return performRequest(httpPost, requestEntity);
  }

  private void fetchSSOLoginCookiesIfNeeded() throws IOException {
    if (context.spnegoAuth != null) {
      context.spnegoAuth.fetchSSOLoginCookiesIfNeeded(httpclient, cookieStore, context.kerberosSSOEndpoint,
          context.kerberosSSOCookieTTL, context.diagnosticMode);
    }
  }

  private JiveResponseWrapper performRequest(HttpRequestBase request, HttpEntity requestEntity) throws Exception {
    try {
      // A new Retryer is built per call; its lambda is the unit that gets repeated on a 5xx.
      return this.<JiveResponseWrapper>getRetryer().call(() -> {
        CloseableHttpResponse response = null;
        HttpEntity entity = null;
        InputStream iStr = null;

        // The entity is set inside the lambda, so each attempt sends the same form body.
        if (requestEntity != null && request instanceof HttpPost) {
          ((HttpPost)request).setEntity(requestEntity);
        }

        try {
          // Throttling happens inside each attempt, so retries are spaced too.
          if (context.requestDelay > 0) {
            delayedQueue.put(new JiveDelayedImpl(context.requestDelay));
            logger.debug("Waiting to execute the request: {}", request.getURI());
            delayedQueue.take();
            logger.debug("Executing request, {}", request.getURI());
          }

          long startTime = System.currentTimeMillis();
          response = httpclient.execute(request);
          long endTime = System.currentTimeMillis();
          int status = response.getStatusLine().getStatusCode();

          logger.info("response status: [{}], request time: {} ms", status, (endTime - startTime));

          iStr = response.getEntity().getContent();
          // The whole body is read into memory before the finally block closes the response.
          byte[] content = IOUtils.toByteArray(iStr);

          // Non-2xx replies are logged but still returned to the caller, except the 5xx range
          // below.
          if (status < 200 || status >= 300) {
            logger.warn("Request error:\n{}", new String(content, "UTF-8"));
          }

          JiveResponseWrapper jiveResponse = new JiveResponseWrapper();
          jiveResponse.body = content;
          jiveResponse.httpStatus = response.getStatusLine().getStatusCode();

          // if jive responded with an internal error, throw an exception to trigger a auto retry
          if (status >= 500 && status <= 507) {
            throw new JiveInternalServerException("Got an Internal server error in the response");
          }

          return jiveResponse;
        } finally {
          // Closing here runs after every attempt, whether it returned or threw, so pooled
          // connections are released between retries.
          try {
            if (response != null) {
              response.close();
            }
            if (iStr != null) {
              iStr.close();
            }
            if (entity != null) {
              EntityUtils.consume(entity);
            }
          } catch (IOException ioe) {
            logger.info("Error closing response streams", ioe);
          }
        }
      });
    } catch (Exception e) {
      // OK - we tried my retries, something is messed up
      throw  e;
    }
  }

  /*
  We are passed a content URL to a Jive content object. We perform a call to
  fetch this content.
   */
  @Override
  public byte[] getContentData(String contentURL) throws Exception {

    // A null body is turned into an empty array, so callers never get null from this method.
    JiveResponseWrapper wrapper = this.get(contentURL);
    if (wrapper.body != null) {
      return wrapper.body;
    } else {
      return new byte[0];
    }
  }

  @Override
  public void setAccessToken(String token) {
    this.accessToken = token;
  }

  private void addAccessTokenHeader(HttpGet get) {
    // Sent as an OAuth bearer token on GET requests only.
    Header header = new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + this.accessToken);
    get.addHeader(header);
  }

  private <T> Retryer<T> getRetryer() {
    // Only JiveInternalServerException causes a retry; other exceptions end the call at once. The
    // wait is 1000 × 2^attempt ms, capped at 4 minutes, and maxRetryExecutions counts attempts in
    // total. E.g. a value of 3 gives 3 attempts, with waits of 2000 and 4000 ms.
    return RetryerBuilder.<T>newBuilder()
        .retryIfExceptionOfType(JiveInternalServerException.class)
        .withRetryListener(new RetryListener() {
          @Override
          public <V> void onRetry(Attempt<V> attempt) {
            // The listener runs after every attempt, including a successful first one, which is
            // why the result branch exists.
            if (attempt.hasException()) {
              logger.warn("Error: {}, retry: [{}]",
                  attempt.getExceptionCause().getMessage(), attempt.getAttemptNumber(), attempt.getExceptionCause());
            } else if (attempt.hasResult()) {
              logger.debug("Attempt [{}] was successful, result: [{}]", attempt.getAttemptNumber(), attempt.getResult());
            }
          }
        })
            // exponential delay between attempts, each wait capped at 4 minutes
        .withWaitStrategy(WaitStrategies.exponentialWait(1000, 4, TimeUnit.MINUTES))
        .withStopStrategy(StopStrategies.stopAfterAttempt((int) context.maxRetryExecutions))
        .build();
  }

  /**
   * start assigns a new client, so a client set before start is replaced.
   */
  public void setHttpClient(CloseableHttpClient httpClient) {
    this.httpclient = httpClient;
  }

  /**
   * Returns null until start has run.
   */
  public BasicCookieStore getCookieStore() {
    return cookieStore;
  }
}
