/*
 * Static helpers that set up and drive Apache HttpClient 4 for fetching. makeConnectionManager
 * builds a pooled connection manager with plain and TLS socket factories. makeClientBuilder layers
 * timeouts, cookies, auth scheme preference, retries, an optional proxy and a lenient redirect
 * strategy over it, and makeCredentialsProvider turns HttpCredential maps into basic, digest or
 * NTLM credentials. request and readEntity run the blocking execute and body read on a
 * caller-supplied executor, so each is bounded by a timeout and the request is aborted when the
 * wait ends early. parseResponseMetadata then reads the final URL from the redirect locations
 * stored in the same HttpContext, along with content type, Last-Modified, ETag, length and
 * headers, into a map keyed by the public constants.
 */
package crawler.common.http;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.ComponentInitException;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil 
{
  private HttpClientUtil() {}
  
  private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtil.class);

  /**
   * Keys of the map returned by parseResponseMetadata.
   */
  public static final String FETCHED_ID = "fetchedID";
  public static final String MIME_TYPE ="mimeType";
  public static final String CHAR_SET = "charSet";
  public static final String LAST_MODIFIED = "lastModified";
  public static final String ETAG = "etag";
  public static final String CONTENT_LENGTH = "contentLength";
  public static final String HEADERS = "headers";

  /**
   * A credential host equal to this value is mapped to AuthScope.ANY_HOST, so it matches every
   * host.
   */
  public static final String ANY_HOST = "*";
    
  /**
   * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance for parsing
   * Last-Modified.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = 
    ThreadLocal.withInitial(DateUtil::getRFC2822DateFormatter);
  
  /**
   * threadCount scales the pool's total connection cap, while the two flags change only TLS
   * behaviour. useIpAddressForSslConnections has an effect only together with
   * allowAllCertificates.
   */
  public static HttpClientConnectionManager makeConnectionManager(int threadCount, boolean allowAllCertificates,
                                                                   boolean useIpAddressForSslConnections)
  {
    // Defaults are the JVM's standard trust store and strict host name matching, kept unless
    // allowAllCertificates is set.
    SSLContext sslContext = SSLContexts.createSystemDefault();

    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    if (allowAllCertificates)
    {
      try
      {
        // A fresh context is built whose trust manager accepts every chain, since none of the
        // check methods throws. Client key managers from the system keystore properties are still
        // supplied.
        sslContext = SSLContext.getInstance("SSL");
        sslContext.init(getDefaultKeyManagers(), new TrustManager[]{new X509ExtendedTrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers()
          {
            return null;
          }
          @Override
          public void checkClientTrusted(final X509Certificate[] certs, final String authType) {}
          @Override
          public void checkClientTrusted(final X509Certificate[] chain, final String authType,
              final Socket socket) {}
          @Override
          public void checkClientTrusted(final X509Certificate[] chain, final String authType,
              final SSLEngine engine) {}
          @Override
          public void checkServerTrusted(final X509Certificate[] certs, final String authType) {}
          @Override
          public void checkServerTrusted(final X509Certificate[] chain, final String authType, 
              final Socket socket) {}
          @Override
          public void checkServerTrusted(final X509Certificate[] chain, final String authType, 
              final SSLEngine engine) {}
        }}, new SecureRandom());
      }
      catch (final KeyManagementException | NoSuchAlgorithmException e)
      {
        LOG.warn("Failed to create an allow-all TrustManager, using the system default!", e);

        // The fallback keeps normal certificate checks, but the host name verifier below is still
        // replaced.
        sslContext = SSLContexts.createSystemDefault();
      }

      // Skips matching the certificate against the requested host name.
      hostnameVerifier = new NoopHostnameVerifier();
    }

    SSLConnectionSocketFactory sslConnectionSocketFactory = 
      new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

    // Connect using the resolved IP address as the TLS target host.
    if (useIpAddressForSslConnections && allowAllCertificates){
      sslConnectionSocketFactory = 
        new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {
        @Override
        public Socket connectSocket(final int connectTimeout,
            final Socket socket,
            final HttpHost host,
            final InetSocketAddress remoteAddress,
            final InetSocketAddress localAddress,
            final HttpContext context) throws IOException
        {
          return super.connectSocket(connectTimeout,
              socket,
              new HttpHost(remoteAddress.getAddress().getHostAddress(),
                remoteAddress.getPort()),
              remoteAddress,
              localAddress,
              context);
        }
      };
    }

    // Routes by scheme: http uses plain sockets and https uses the factory chosen above. No other
    // scheme has a registered factory.
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
      RegistryBuilder.<ConnectionSocketFactory>create()
      .register("http", PlainConnectionSocketFactory.getSocketFactory())
      .register("https", sslConnectionSocketFactory)
      .build());

    // Pooled connections idle for more than 10 seconds are checked before reuse.
    manager.setValidateAfterInactivity(10000);
    // A single host may use up to 1000 pooled connections.
    manager.setDefaultMaxPerRoute(1000);
    // The total cap is 1000 per thread with a floor of 1000, so 8 threads give 8000 and 0 threads
    // give 1000.
    manager.setMaxTotal(Math.max(1000, 
          threadCount * 1000));

    return manager;
  }

  /**
   * Returns the builder rather than a client, so callers can still add settings such as a
   * credentials provider before build(). timeoutMS applies to connecting, to each socket read and
   * to waiting for a pooled connection.
   */
  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager manager,
                                                     int timeoutMS,
                                                     int requestRetryCount,
                                                     String proxy,
                                                     String userAgent,
                                                     String cookieSpec,
                                                     BasicCookieStore cookieStore,
                                                     boolean allowCircularRedirects)
    throws ComponentInitException 
  {
    // Order of preference when a server offers several challenge schemes.
    List<String> targetPreferredAuthSchemes = Lists.newArrayList(AuthSchemes.DIGEST, AuthSchemes.NTLM,
      AuthSchemes.BASIC, AuthSchemes.SPNEGO, AuthSchemes.KERBEROS);

    // A null cookieSpec falls back to browser compatibility. Expect-continue is enabled for
    // requests that carry a body.
    RequestConfig defaultRequestConfig = RequestConfig.custom()
      .setCookieSpec(null == cookieSpec ? CookieSpecs.BROWSER_COMPATIBILITY : cookieSpec)
      .setExpectContinueEnabled(true)
      .setTargetPreferredAuthSchemes(targetPreferredAuthSchemes)
      .setSocketTimeout(timeoutMS)
      .setConnectTimeout(timeoutMS)
      .setConnectionRequestTimeout(timeoutMS)
      .setCircularRedirectsAllowed(allowCircularRedirects)
      .build();
    
    // Every request through the built client shares cookieStore, so cookies such as a login
    // session persist across fetches.
    HttpClientBuilder builder  = HttpClients.custom()
      .setConnectionManager(manager)
      .setDefaultCookieStore(cookieStore)
      .setDefaultRequestConfig(defaultRequestConfig)
      .setUserAgent(userAgent)
      .setRedirectStrategy(new CustomRedirectStrategy());

    // A count of zero or below turns retries off entirely, instead of leaving the library's
    // default retry handler in place.
    if (requestRetryCount > 0) {
      builder = builder.setRetryHandler(new WebFetcherHttpRequestRetryHandler(requestRetryCount));
    } else {
      builder = builder.disableAutomaticRetries();
    }

    if ((null != proxy) && (!proxy.isEmpty()))
    {
      // Only the first two parts are used. For example, proxy.local:3128 gives host proxy.local
      // and port 3128, and parts after the port are ignored.
      String[] proxyParts = proxy.split(":");

      // A value without a colon, such as proxy.local or proxy.local:, splits into one part and
      // fails here.
      if (proxyParts.length < 2)
      {
        throw new ComponentInitException("Invalid proxy: '"+proxy+"'; specify proxy in <host>:<port> format");
      }

      int proxyPort;
      try
      {
        // A non-numeric port such as host:abc is reported with the bad part and the parse error as
        // cause.
        proxyPort = Integer.parseInt(proxyParts[1]);
      }
      catch (final NumberFormatException e)
      {
        throw new ComponentInitException("Invalid proxy port: '"+proxyParts[1]+"'", e);
      }

      builder.setProxy(new HttpHost(proxyParts[0], proxyPort));
    }

    return builder;
  }
  
  /**
   * Runs client.execute on the executor, so the whole exchange is bounded by timeoutMS and not
   * only each socket read. A failure inside execute reaches the caller as ExecutionException
   * wrapping the original cause.
   */
  public static HttpResponse request(HttpClient client,
                                      final HttpUriRequest request,
                                      final HttpContext context,
                                      ExecutorService executor,
                                      int timeoutMS) 
    throws TimeoutException, InterruptedException, ExecutionException 
  {
    Future<HttpResponse> future = null;
    try
    {
      future = executor.submit(new ExecuteCallable(client, request, context));
      HttpResponse response = future.get(timeoutMS, TimeUnit.MILLISECONDS);

      return response;
    }
    catch (final TimeoutException | InterruptedException e)
    {
      // Aborting the request releases its connection so the worker blocked in execute can stop,
      // and cancel(true) also interrupts that worker. The original exception is then rethrown.
      request.abort();
      if (future != null)
        future.cancel(true);
      throw e;
    }
  }

  /**
   * Bounds the body read the same way request bounds execute. The whole entity is buffered in
   * memory, and request is passed only so it can be aborted on timeout.
   */
  public static byte[] readEntity(final HttpUriRequest request, 
                                   final HttpResponse response,
                                   ExecutorService executor,
                                   int timeoutMS) 
    throws TimeoutException, InterruptedException, ExecutionException 
  {
    Future<byte[]> future = null;

    try
    {
      future = executor.submit(new ReadEntityCallable(response));
      byte[] entity = future.get(timeoutMS, TimeUnit.MILLISECONDS);

      return entity;
    }
    catch (final TimeoutException | InterruptedException e)
    {
      request.abort();
      if (future != null)
        future.cancel(true);
      throw e;
    }
  }

  /**
   * context must be the same HttpContext used to execute req, because the final URL is taken from
   * the redirect locations recorded there.
   */
  public static Map<String, Object> parseResponseMetadata(HttpUriRequest req, HttpResponse resp, HttpContext context) 
    throws MalformedURLException, URISyntaxException 
  {
    HttpEntity entity = resp.getEntity();
    Map<String, Object> parsedRespMap = new HashMap<>();

    // Without redirects the fetched ID is the request-line URI. It must be absolute, because toURL
    // below throws on a relative URI.
    URI fetchedID  = new URI(req.getRequestLine().getUri());

    RedirectLocations r = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
    if (null != r && !r.isEmpty()) {
      // last redirect by convention
      fetchedID = r.getAll().get(r.size()-1);
    }

    parsedRespMap.put(FETCHED_ID, fetchedID.toURL().toExternalForm());

    if (null != entity) {
      try {
        // Missing mime type or charset leave their keys absent. A malformed charset name makes
        // ContentType.get throw before either key is set, and the catch then stores text/html and
        // utf-8.
        ContentType contentType = ContentType.get(entity);
        if (null != contentType) {
          final String mimeType = contentType.getMimeType();
          if (null != mimeType) parsedRespMap.put(MIME_TYPE, mimeType);
          final Charset charSet = contentType.getCharset();
          if (null != charSet) parsedRespMap.put(CHAR_SET, charSet.displayName());
        }
      } catch (IllegalCharsetNameException ex) {
        LOG.debug("Problem reading Content-Type from the header", ex);

        parsedRespMap.put(MIME_TYPE, "text/html");
        parsedRespMap.put(CHAR_SET, "utf-8");

        LOG.warn("Problem reading Content-Type from the header '{}', using defaults ('text/html', 'utf-8')", 
            ex.getMessage());
      }
    }

    Header lastModifiedHeader = resp.getFirstHeader("Last-Modified");
    if (null != lastModifiedHeader) {
      // An unparseable date is still stored, as 0, so the key is present whenever the header is. A
      // parsed date is stored in epoch milliseconds.
      long lastModified = 0L;
      try {
        lastModified = HTTP_DATE_FORMATTER.get().parse(lastModifiedHeader.getValue()).getTime();
      } catch (ParseException e) {
        LOG.warn("Unable to parse last-modified date: {}", lastModifiedHeader.getValue(), e);
      }

      parsedRespMap.put(LAST_MODIFIED, lastModified);
    }

    Header etagHeader = resp.getFirstHeader("ETag");
    // The ETag value is stored exactly as sent, quotes included.
    if (null != etagHeader) parsedRespMap.put(ETAG, etagHeader.getValue());
    
    // entity content length since we read the entire entity
    if (null != entity) parsedRespMap.put(CONTENT_LENGTH, entity.getContentLength());

    // http headers
    if (null != resp.getAllHeaders()) parsedRespMap.put(HEADERS, Arrays.asList(resp.getAllHeaders()));

    return parsedRespMap;
  }

  /**
   * Each credential adds one entry keyed by host, port and realm, and a later credential with the
   * same scope replaces an earlier one. Types other than basic, digest and ntlm (matched
   * case-insensitively), such as form, are skipped. A null type throws NullPointerException.
   */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials)
  {
    BasicCredentialsProvider provider = new BasicCredentialsProvider();

    for (HttpCredential credential : credentials)
    {
      String host = credential.getHost();
      // A host of * is trimmed before comparing, so surrounding spaces are allowed; any other
      // value is used as given.
      if (ANY_HOST.equals(StringUtils.trim(host))) {
        host = AuthScope.ANY_HOST;
      }

      switch (credential.getType().toLowerCase()) {
        case HttpCredential.BASIC_TYPE:
        // Basic and digest share plain username/password credentials. Which scheme is used depends
        // on the server's challenge and the preference order set in makeClientBuilder.
        case HttpCredential.DIGEST_TYPE:
        
          ((CredentialsProvider) provider).setCredentials(
            new AuthScope(host, credential.getPort(), credential.getRealm()),
            new UsernamePasswordCredentials(credential.getUserName(), credential.getPassword()));

          if (LOG.isDebugEnabled()) {
            LOG.debug("Adding credential: [ type={} host={} port={} realm={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(), host, credential.getPort(), credential.getRealm(),
              credential.getUserName());
          }

        break;
        // NTLM also takes the workstation and domain, which are passed to NTCredentials along with
        // the user name and password.
        case HttpCredential.NTLM_TYPE:

          ((CredentialsProvider) provider).setCredentials(
            new AuthScope(host, credential.getPort(), credential.getRealm()),
            new NTCredentials(credential.getUserName(), credential.getPassword(),
              credential.getWorkstation(), credential.getDomain()));

          if (LOG.isDebugEnabled())
          {
            LOG.debug("Adding credential: " +
              "[ type={} host={} port={} realm={} domain={} workstation={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(), host, credential.getPort(), credential.getRealm(), 
              credential.getDomain(), credential.getWorkstation(), credential.getUserName());
          }

        break;
      } // end switch
    } // end for

    return ((CredentialsProvider) provider);
  }

  /**
   * Performs one execute on an executor thread. It shares the caller's HttpContext, so redirect
   * locations recorded during the call are visible to the caller afterwards.
   */
  private static class ExecuteCallable implements Callable<HttpResponse> {
    private final HttpClient client;
    private final HttpUriRequest request;
    private final HttpContext context;

    public ExecuteCallable(final HttpClient client, final HttpUriRequest request, final HttpContext context) {
      this.client = client;
      this.request = request;
      this.context = context;
    }

    @Override
    public HttpResponse call() throws IOException {
      try {
          final HttpResponse response = client.execute(request, this.context);
          if(LOG.isTraceEnabled()) {
              // The redirect list is built only when trace logging is on.
              final Optional<String> redirects = this.getRedirectURLs(this.context);
              if (redirects.isPresent()) {
                  LOG.trace("Redirect URLs for request: [{}]: {}", this.request.getURI(), redirects.get());
              } else {
                  LOG.trace("No redirect URLs for request: [{}]", this.request.getURI());
              }
          }
          return response;
      } catch (final Exception e) {
          // The circular-redirect error may be wrapped, so the whole cause chain is searched.
          final boolean isCircularException = Throwables.getCausalChain(e).stream().anyMatch(
              t -> t instanceof CircularRedirectException);
          if (isCircularException) {
              // Log urls that caused circular exception for debugging
              final Optional<String> urls = this.getRedirectURLs(this.context);
              LOG.error("Circular redirect URLs for request: [{}]: {}", this.request.getURI(), 
                  urls.isPresent() ? urls.get() : "Unable to trace redirects");
          }
          // Rethrown unchanged; the executor delivers it to request wrapped in an
          // ExecutionException.
          throw e;
      }
    }

    private Optional<String> getRedirectURLs(final HttpContext context) {
        final RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
        if(redirectLocations == null || redirectLocations.isEmpty()) {
            return Optional.empty();
        } else {
            final List<String> urlsList = redirectLocations.getAll()
                    .stream()
                    .map(URI::toString)
                    .collect(Collectors.toList());
            return Optional.of(String.join(", ", urlsList));
        }
    }
  }

  private static class ReadEntityCallable implements Callable<byte[]> {
    private final HttpResponse response;

    public ReadEntityCallable(final HttpResponse response) {
      this.response = response;
    }
    @Override
    public byte[] call() throws IOException {
      return EntityUtils.toByteArray(response.getEntity());
    }
  }

  /**
   * Keeps the lenient redirect handling of LaxRedirectStrategy, but first repairs Location values
   * that are not valid URIs.
   */
  public static class CustomRedirectStrategy extends LaxRedirectStrategy
  {
    @Override
    protected URI createLocationURI(final String location) 
      throws ProtocolException
    {
      //First check for well-formedness, then if not well-formed, encode the URL.

      String newLocation = location;
      try {
        // Parsed only to test the syntax, so a valid Location passes through untouched. A value
        // with a raw space, such as /a b, fails to parse and is encoded first.
        new URI(newLocation);
      } catch (URISyntaxException ex){
        LOG.warn("Redirected URL: [ {} ] will be encoded", newLocation);
        newLocation = Utils.encodeURL(newLocation);
      }

      return super.createLocationURI(newLocation);
    }
  }

  /**
   * Loads client key managers from the keyStore, keyStoreType (default JKS) and keyStorePassword
   * system properties, and only when keyStore is set. Any failure, including a missing password,
   * is logged and returns null, which SSLContext.init treats as a request for its default key
   * managers.
   */
  private static KeyManager[] getDefaultKeyManagers() {
    if (null != System.getProperties().get("javax.net.ssl.keyStore")){
        KeyStore ks;
        try {
            KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");

            ks=KeyStore.getInstance(System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
            char[] ksPass = System.getProperties().getProperty("javax.net.ssl.keyStorePassword").toCharArray();

            FileInputStream fis=new FileInputStream(System.getProperties().getProperty("javax.net.ssl.keyStore", "keystore.jks"));
            ks.load(fis, ksPass);
            
            // The same password unlocks both the store and the keys inside it.
            kmf.init(ks, ksPass);
            
            fis.close();
            
            return kmf.getKeyManagers();
        } catch (Exception e) {
            LOG.warn("Unable to initialize keystore", e);
            return null;
        }
    } else {
        return null;
    }
  }
  
  /**
   * Simple helper method to take a set of HTTP Headers as specified by the user, and add them to the HTTP GET request.
   * @param req Request to set HTTP Headers for
   * @param addedHeaders String containing HTTP Headers in a key/value format, separated by new lines.
   */
  public static void putAddedHeadersIntoHttpGet(HttpGet req, String addedHeaders) {
    // Only add headers if the user has specified them
    if (StringUtils.isNotBlank(addedHeaders)) {
      for (String nextHeaderLine : addedHeaders.split("\\r?\\n")) {
        // Lines are split on LF or CRLF, and each must split on ": " into exactly two parts. For
        // example, Accept: text/html is added, while a line without ": " or with a value that
        // itself contains ": " is dropped.
        String[] nextHeaderLineSplit = nextHeaderLine.split(": ");
        if (nextHeaderLineSplit.length == 2) {
          // addHeader appends, so a name already on the request gets a second header instead of
          // replacing the first.
          req.addHeader(nextHeaderLineSplit[0], nextHeaderLineSplit[1]);
        }
      }
    }
  }
}
