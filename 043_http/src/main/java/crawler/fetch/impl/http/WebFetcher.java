/*
 * Fetches URLs over HTTP for a crawler and turns each response into a Content record. init reads
 * the config view, builds one Apache HttpClient (with HTTP credentials, form logins or Kerberos
 * SPNEGO), optionally starts a browser-driven WebDriverEngine, and rewrites the global start
 * links. fetch hands off to fetchWithRedirects, which sends a conditional GET and classifies the
 * outcome as deleted, sitemap, unmodified, too large, split container, or a body read by
 * handleFetchEntity. HTML and XML bodies go through parseContent, which parses with Jsoup, may
 * follow canonical or meta-refresh redirects by calling back into the fetch path, applies robots
 * rules, filtering and field selection, and collects links checked by validateLink. The client,
 * cookie store and connection manager are held in fields, each calling thread gets its own helper
 * executor, and shutdown stops those executors before closing the client.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.anda.AndaParsingHelper;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.ixsadex.connectors.spnego.http.SpnegoHttpClientUtil;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverEngine;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.ietf.jgss.GSSName;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher that uses the org.apache.httpcomponents:httpclient library.
 */
public class WebFetcher implements Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

    /**
     * Translates the "cookieSpec" config value into the cookie policy name handed to
     * HttpClientUtil.makeClientBuilder. The default key "browser-compatibility" maps to
     * "compatibility". A key not listed here makes get return null, and that null is passed to the
     * builder as is.
     */
    private static final Map<String, String> COOKIE_SPECS = Collections.unmodifiableMap(new ConcurrentHashMap<String, String>() {
        {
            put("browser-compatibility", "compatibility");
            put("rfc-2965", "standard");
            put("best-match", "best-match");
            put("ignore-all", "ignoreCookies");
        }
    });

    /**
     * Content types decoded with Jsoup's XML parser rather than its HTML parser. For these types
     * getRawLinks also collects <link> elements, which is how feed entries are found.
     */
    private static final Set<String> XML_MIMETYPES = new HashSet<String>() {
        {
            add("text/xml");
            add("application/xml");
            add("application/xhtml+xml");
            add("application/atom+xml");
            add("application/rss+xml");
            add("application/rdf+xml");
        }
    };

    /**
     * Content types that handleFetchEntity reads and parses as markup. A splittable type outside
     * this set makes fetchWithRedirects take the split-only container path instead.
     */
    private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {
        {
            add("text/html");
            addAll(XML_MIMETYPES);
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, so each fetch thread gets its own formatter for the
     * If-Modified-Since header built in setupRequest.
     */
    private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {
            return DateUtil.getRFC2822DateFormatter();
        }

    };

    /**
     * Only refresh metas inside head are matched, and getMetaEquivRedirect uses only the first
     * match.
     */
    private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";

    /**
     * One reusable Matcher per thread, reset onto each new content attribute. For "5; url=/next"
     * the first alternative matches and group 1 is "/next". For "5" alone only the second
     * alternative matches and group 1 is null, which getMetaEquivRedirect treats as no redirect.
     */
    private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {

        @Override
        protected Matcher initialValue() {
            return Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE).matcher("");
        }

    };


    /**
     * Field name on Content that receives the response headers, each header rendered through
     * toString.
     */
    public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
    /**
     * Field name for the screenshot string returned by the browser engine, set on the result only
     * when it is non-blank.
     */
    public static final String SCREENSHOT_FIELD = "screenshot_bin";

    /**
     * Shared Jackson mapper that serializes the signature map (keys "etag" and possibly
     * "canonical_tag") into the JSON signature string stored on each Content, and parses it back
     * in getValueFromSignature.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    private CrawlConfig.View config;
    private SpnegoAuth spnegoAuth;
    /**
     * Timeout in milliseconds passed to every request, entity read, robots.txt and sitemap call
     * made through the per-thread executor.
     */
    private int timeoutMS;
    private int requestRetryCount;
    /**
     * Compared against the response Content-Length. Only a value above zero enables the "Too
     * large" discard, so -1 turns the limit off.
     */
    private int maxSizeBytes;
    private String defaultCharSet;
    /**
     * When true, the secondary parser is told the charset recorded on the content.
     */
    private boolean obeyCharSet;
    private String defaultMimeType;
    private UserAgent userAgent;
    private boolean respectMetaEquivRedirects;
    /**
     * URLs from the "sitemapURLs" config. A fetched URL found in this set is expanded into sitemap
     * links instead of being parsed as a page.
     */
    private Set<String> sitemapURLs;
    private boolean crawlJS;
    private boolean jsEnabledAuth;
    private boolean obeyRobots;
    private boolean obeyRobotsDelay;
    private boolean obeyRobotsMeta;
    private boolean obeyLinkNofollow;
    private RobotsTxt robotsTXT;
    private HttpClientConnectionManager manager;
    /**
     * Time of the last expired-connection sweep, read and reset by checkExpiredConnections.
     */
    private AtomicLong connExpirationTimer;
    /**
     * Package-private so tests in the same package can reach it. It is set by
     * setupLinkNormalization and used for start links and for every link check.
     */
    HttpLinkNormalizer linkNormalizer;
    private boolean doContentFiltering;
    /**
     * When true, links are scraped from the whole document before the filter strips parts of it.
     * When false, links come only from what survives filtering.
     */
    private boolean scrapeLinksBeforeFiltering;
    private JsoupFilter filter;
    private boolean doContentSelection;
    private List<String> fieldSelectors;
    private Splitter splitter;
    /**
     * Read from the global config scope. When true, a 404 or 410 response yields Content.DELETED
     * instead of an error.
     */
    private boolean delete404;
    private boolean diagnosticMode;
    private String proxyUrl;
    private boolean followCanonicalTags;
    private boolean maintainCookies;
    /**
     * Highest redirect counter at which canonical tags are still followed. The check is limit >=
     * counter, so with the default 4 canonical hops are taken while the counter is 0 through 4.
     */
    private int canonicalTagsRedirectLimit;
    private WebDriverEngine webDriverEngine;

    /**
     * Every helper executor created by exec, keyed by the id of the thread that owns it, so that
     * shutdown can stop all of them.
     */
    private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();
    /**
     * Lazily gives each calling thread its own single-thread executor, which HttpClientUtil and
     * RobotsTxt use to run requests under timeoutMS. The worker is named after the id of the
     * thread that creates it, which is the fetch thread that submits the first task.
     */
    private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {

        @Override
        protected ExecutorService initialValue() {
            ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, ("webfetcher-helper-" + Thread.currentThread().getId()));
                }
            });
            requestExecutors.put(Thread.currentThread().getId(), e);
            return e;
        }

    };
    /**
     * Parsed credentials from the config. setupCredentials sorts them into kinds, and they are
     * also handed to the browser engine and the HTTP credentials provider.
     */
    private HttpCredential[] credentials;
    /**
     * Cookie jar shared by the HTTP client, the smart form login and the browser engine.
     * initializeClient replaces it on every call.
     */
    private BasicCookieStore cookieStore;
    private CloseableHttpClient httpClient;
    private CredentialsWrapper credentialWrapper;

    /**
     * The manager, userAgent and cookieStore fields must already be set before this is called, so
     * init builds them first and initializeClient runs after them.
     */
    @SuppressWarnings("ConstantConditions")
    private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException {
        return HttpClientUtil.makeClientBuilder(manager,
                timeoutMS,
                requestRetryCount,
                proxyUrl,
                userAgent.getUserAgentString(),
                COOKIE_SPECS.get(config.getString("cookieSpec", "browser-compatibility")),
                cookieStore);
    }

    /**
     * Field order matters here. Kerberos setup has to run before initializeClient so that
     * spnegoAuth can be wired into the client. userAgent has to exist before setupRobots hands it
     * to RobotsTxt. Bulk start links are appended before normalizeStartLinks so that they are
     * normalized too, while sitemap URLs are added afterwards exactly as configured, which keeps
     * them equal to the entries in sitemapURLs.
     */
    @SuppressWarnings("ConstantConditions")
    public void init(CrawlConfig.View viewConfig) throws ComponentInitException {
        this.config = viewConfig;
        this.timeoutMS = config.getInteger("timeoutMS", Integer.valueOf("10000").intValue());
        this.requestRetryCount = config.getInteger("requestRetryCount", Integer.valueOf("0").intValue());
        this.maxSizeBytes = config.getInteger("maxSizeBytes", Integer.valueOf("4194304").intValue());
        this.defaultCharSet = config.getString("defaultCharSet", "UTF-8");
        this.obeyCharSet = config.getBoolean("obeyCharSet", Boolean.valueOf("true").booleanValue());
        this.defaultMimeType = config.getString("defaultMIMEType", "application/octet-stream");
        this.respectMetaEquivRedirects = config.getBoolean("respectMetaEquivRedirects", Boolean.valueOf("false").booleanValue());
        // delete404 and diagnosticMode are read from the global scope, unlike the per-view
        // settings around them.
        delete404 = config.getGlobalBoolean("delete404", Boolean.valueOf("true"));
        diagnosticMode = config.getGlobalBoolean("diagnosticMode", Boolean.valueOf("false"));
        // kerberos initial setup
        if (config.getBoolean("kerberosEnabled", false)) {
            // Any failure while creating the login context or logging in is rethrown unchecked, so
            // init aborts without a ComponentInitException.
            try {
                this.spnegoAuth = new SpnegoAuthImpl(config.getString("kerberosLoginContextName"),
                        config.getString("kerberosSpn"),
                        GSSName.NT_HOSTBASED_SERVICE,
                        config.getString("kerberosPrincipal"),
                        config.getString("kerberosKeytabFile"),
                        config.getString("kerberosKeytabBase64"),
                        config.getString("kerberosPassword"),
                        diagnosticMode);
                spnegoAuth.initLoginContext();
            } catch (Exception e) {
                throw new RuntimeException("Could not create spnego authentication", e);
            }
        }

        // The default agent name set here is compared again in initializeClient to decide whether
        // the browser gets a custom user agent.
        this.userAgent = new UserAgent(
                config.getString("userAgentName", "Ixsadex-Anda/2.0"),
                config.getString("userAgentEmail", ""),
                config.getString("userAgentWebAddr", ""));
        // Connection pool sized by the crawl's thread count. Expired connections are swept
        // periodically by checkExpiredConnections.
        this.manager = HttpClientUtil.makeConnectionManager(
                config.getThreadCount(),
                config.getBoolean("allowAllCertificates", Boolean.valueOf("false")),
                config.getBoolean("useIpAddressForSslConnections", Boolean.valueOf("false")));
        this.followCanonicalTags = config.getBoolean("followCanonicalTags", Boolean.valueOf("false"));
        this.maintainCookies = config.getBoolean("maintainCookies", Boolean.valueOf("false"));
        this.canonicalTagsRedirectLimit = config.getInteger("canonicalTagsRedirectLimit", Integer.valueOf("4"));
        // Starts the sweep clock now, so the first sweep can happen no earlier than 10 seconds
        // after init.
        this.connExpirationTimer = new AtomicLong(System.currentTimeMillis());

        // proxyUrl may be null when "proxy" is not set, and it is passed that way to both the
        // client builder and the browser engine.
        proxyUrl = config.getString("proxy");

        initializeClient();

        setupLinkNormalization();
        setupRobots();
        setupBulkStartLinks();
        normalizeStartLinks();
        setupSitemaps();
        setupContentFiltering();
        setupContentSelection();
        this.splitter = config.getSplitter();
    }

    /**
     * Runs from init and again from fetchWithRedirects when a 302 arrives under form logins. Each
     * run replaces the credentials, the cookie store, the credential wrapper, the HTTP client and,
     * if enabled, the browser engine.
     */
    private void initializeClient() throws ComponentInitException {
        crawlJS = config.getBoolean("crawlJS", Boolean.valueOf("false"));
        jsEnabledAuth = config.getBoolean("jsEnabledAuth", Boolean.valueOf("false"));

        try {
            // Failures while reading credentials surface as ComponentInitException, so init
            // reports them as a setup error.
            credentials = HttpCredentialsHelper.getCredentials(config);
        } catch (Exception e) {
            throw new ComponentInitException("Problem getting credentials", e);
        }

        // A new store on every call means re-initialization drops every session cookie gathered so
        // far.
        cookieStore = new BasicCookieStore();

        // sort credentials into http, form and smart form logins
        credentialWrapper = setupCredentials();

        HttpClientBuilder builder = getHttpClientBuilder();

        // HTTP credentials take priority. SPNEGO is wired in only when no credential falls into
        // the HTTP-login group.
        if (credentialWrapper.hasHttpLogins()) {
            // use credentials with the httpclient manager
            builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
        } else if (spnegoAuth != null) {
            SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);
        }

        httpClient = builder.build();

        // setup webdriver client (chrome driver)
        if (crawlJS || jsEnabledAuth) {
            // The plugins directory comes from the injected ConnectorManager, and the browser's
            // asset files are looked up beneath it.
            ConnectorManager connectorManager = (ConnectorManager) config.getFullConfig().getInjector().getInstance(ConnectorManager.class);
            String assetsDirPath = connectorManager.getPluginsDir() + File.separator +
                                   "lucid.web" + File.separator +
                                   "assets" + File.separator;

            // datasourceid, configs, credentials, etc
            WebDriverWorkerConfig webDriverWorkerConfig = WebDriverWorkerConfig.create()
                    .setDsId(config.getID())
                    .setUserAgent((userAgent.getAgentName().equalsIgnoreCase("Ixsadex-Anda/2.0")) ? null : userAgent.getUserAgentString())
                    .setProxy(proxyUrl)
                    .setAssetsDirPath(assetsDirPath) // webdriver chrome plugins and 3rd party files go here.
                    .setPageLoadTimeoutMs(config.getInteger("jsPageLoadTimeout"))
                    .setChromeExtraCommandLineArgs(config.getString("chromeExtraCommandLineArgs"))
                    .setImplicitlyWaitTimeoutMs(config.getInteger("jsScriptTimeout"))
                    .setAjaxTimeoutMs(config.getInteger("jsAjaxTimeout"))
                    .setRequestCounterMinWaitMs(config.getInteger("requestCounterMinWaitMs", Integer.parseInt("5000")))
                    .setRequestCounterMaxWaitMs(config.getInteger("requestCounterMaxWaitMs", Integer.parseInt("20000")))
                    .setUseRequestCounter(config.getBoolean("useRequestCounter"))
                    .setExtraPageLoadTimeMs(config.getInteger("extraLoadTimeMs", Integer.parseInt("250")))
                    .setExtraPageLoadDeltaChars(config.getInteger("extraPageLoadDeltaChars", Integer.parseInt("0")))
                    .setQuitTimeoutMs(config.getLong("quitTimeoutMs", Long.parseLong("5000")))
                    .setDiagnosticMode(diagnosticMode)
                    .setCredentials(Arrays.asList(credentials))
                    .setBasicCookieStore(cookieStore)
                    .setIsChrome(config.getBoolean("useHighPerfJsEval", false))
                    .setCustomChromeBinary(config.getString("chromeBinaryPath"))
                    .setHeadless(config.getBoolean("headlessBrowser", Boolean.parseBoolean("true")))
                    .setTakeScreenshot(config.getBoolean("takeScreenshot"))
                    .setScreenshotFullscreen(config.getBoolean("screenshotFullscreen"))
                    .setViewportWidth(config.hasProperty("viewportWidth") ? config.getInteger("viewportWidth") : null)
                    .setViewportHeight(config.hasProperty("viewportHeight") ? config.getInteger("viewportHeight") : null)
                    .setDeviceScaleFactor(config.hasProperty("deviceScreenFactor") ? config.getInteger("deviceScreenFactor") : null)
                    .setSimulateMobile(config.getBoolean("simulateMobile"))
                    .setMobileWidth(config.hasProperty("mobileScreenWidth") ? config.getInteger("mobileScreenWidth") : null)
                    .setMobileHeight(config.hasProperty("mobileScreenHeight") ? config.getInteger("mobileScreenHeight") : null)
                    .setDiagnosticMode(diagnosticMode)
                    .setCredentials(Arrays.asList(credentials))
                    .setBasicCookieStore(cookieStore)
                    .setNumThreads(config.getGlobalInteger("fetchThreads"))
                    .setJsEnabledAuth(jsEnabledAuth);

            // Only built when crawlJS or jsEnabledAuth is set. Other code checks for null or
            // relies on those flags before using it.
            webDriverEngine = new WebDriverEngine(webDriverWorkerConfig);
        }
    }

    /**
     * Public entry point. It starts the canonical redirect counter at 0, and meta-refresh
     * redirects in parseContent re-enter here, which resets that counter.
     */
    @SuppressWarnings("ConstantConditions")
    public Content fetch(String origID, final long lastModified, final String signature)
            throws Exception {
        return fetchWithRedirects(origID, lastModified, signature, 0);
    }


    /**
     * Fetches one URL and picks a result in a fixed order: 302 under form logins, then 404 or 410,
     * then a status check, then sitemap, unmodified, too large, split-only, and finally the full
     * entity path. redirectCounter counts canonical-tag hops taken so far, and lastModified and
     * signature come from the previous crawl of origID.
     */
    @SuppressWarnings("ConstantConditions")
    private Content fetchWithRedirects(String origID, final long lastModified, final String signature, int redirectCounter)
            throws Exception {
        // getHttpClient may log the browser in first when smart form logins use JS authentication.
        final CloseableHttpClient httpClient = getHttpClient();

        Content content = null;
        String screenshot = null;
        // Created before the try block so that the finally clause can release its connection
        // however the fetch ends.
        HttpGet req = new HttpGet();
        try {

            // The stored etag is pulled out of the JSON signature and sent as If-None-Match, and a
            // positive lastModified becomes If-Modified-Since.
            final HttpContext context = setupRequest(origID, lastModified, getValueFromSignature(signature, "etag"), req);

            // Waits as robots.txt asks before hitting the host. The flag can only be true when
            // obeyRobots is also on.
            if (obeyRobotsDelay) {
                robotsDelay(origID);
            }

            // The call runs on this thread's helper executor and is bounded by timeoutMS.
            HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
            //Status line & 2xx status
            int status = resp.getStatusLine().getStatusCode();

            // On a 302 with form logins, rebuild the client to re-authenticate
            if (crawlJS && credentialWrapper.hasFormLogins() && status == 302) {
                //close the client
                if (null != httpClient) {
                    // The old client is closed before initializeClient replaces it, and a close
                    // failure is only logged.
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        LOG.warn("Failed to close the http client", e);
                    }
                }
                // The browser is quit because initializeClient builds a new engine when JS
                // crawling is on.
                if (webDriverEngine != null) {
                    webDriverEngine.quit();
                }
                // reauthenticate
                initializeClient();

                // This attempt is reported as failed after re-authenticating. The rebuilt client
                // and logins are only used by later fetches.
                throw new IOException("Non-OK HTTP status: " + status + " trying to reconnect");
            }

            // Both "not found" and "gone" count as deletion, but only when delete404 is set.
            // Otherwise they fall through to the status check below and throw.
            if (this.delete404 && (status == 404 || status == 410)) {
                return Content.DELETED;
            }

            // Accepted statuses are 200 through 300 inclusive plus 304. For example, 503 or a 301
            // the client did not follow raises an IOException here.
            if (!((status >= 200 && status <= 300) || status == 304)) {
                throw new IOException("Non-OK HTTP status: " + status);
            }

            /*              RESPONSE META-DATA                       */
            final Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);

            // fetchedID is the URL the response belongs to, and the comparison below with origID
            // treats a difference as a redirect.
            String fetchedID = (String) respMetadata.get("fetchedID");
            // Falls back to defaultMimeType, which is "application/octet-stream" unless
            // configured, when the response gives no type.
            String mimeType = (respMetadata.containsKey("mimeType")) ? (String) respMetadata.get("mimeType") : this.defaultMimeType;
            String charSet = (String) respMetadata.get("charSet");
            // Uses the response charset only if the JVM supports it. An unsupported name, or none
            // at all, falls back to defaultCharSet ("UTF-8" by default).
            String parseCharSet = getParseCharSet(charSet);
            // Defaults to 0 when there is no Last-Modified, and 0 never counts as unmodified
            // below.
            Long newLastModified = (respMetadata.containsKey("lastModified")) ? ((Long) respMetadata.get(
                    "lastModified")) : 0L;
            // Becomes the JSON signature of the result. parseContent may add a "canonical_tag"
            // entry to it.
            Map<String, String> signatureMap = new HashMap<>();

            String newSignature = (String) respMetadata.get("etag");
            signatureMap.put("etag", newSignature);

            // Defaults to 0 when absent, so a response without Content-Length never trips the size
            // limit.
            Long contentLength = (respMetadata.containsKey("contentLength")) ? ((Long) respMetadata.get(
                    "contentLength")) : 0L;
            List<Header> responseHeaders = (List<Header>) respMetadata.get("headers");
            /*            RESPONSE META-DATA                       */


            if (!fetchedID.equals(origID)) {
                // A redirect target must pass normalization, the link checker and robots.txt, just
                // like a scraped link. If it fails, the whole fetch fails.
                String nFetchedID = validateLink(fetchedID, parseCharSet);
                if (null == nFetchedID) {
                    throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
                }
                fetchedID = nFetchedID;
            }

            // isParseable can only be true when a splitter exists, which is what lets
            // handleFetchEntity call splitter.getParser safely.
            final boolean isParseable = (null != this.splitter && this.splitter.shouldSplit(fetchedID, mimeType));
            // For example, a type the splitter accepts that is not HTML or XML becomes a container
            // whose body is only split and never parsed here.
            final boolean splitOnly = isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);

            // The lookup uses the normalized fetchedID against sitemap URLs stored as configured.
            if (sitemapURLs.contains(fetchedID)) {
                content = new WebContent(fetchedID, newLastModified,
                        objectMapper.writeValueAsString(signatureMap), "Sitemap");

                // The start job date is -1 when the checkpoint has none, and it is passed on to
                // Sitemaps.getLinks.
                content.setLinks(getSitemapLinks(fetchedID, getStartJobDate()));
            } else if ((fetchedID.equals(origID) && (status == 304 || ((0 != newLastModified)
                                                                       && (newLastModified == lastModified)))) ||
                       ((null != newSignature) && (null != getValueFromSignature(signature, "etag")) && newSignature
                               .equals(getValueFromSignature(signature, "etag")))) {

                // The body is not parsed for an unchanged page, so the canonical URL remembered in
                // the old signature decides whether to hop.
                String canonicalUrl = getValueFromSignature(signature, "canonical_tag");
                if (this.followCanonicalTags && StringUtils.isNotEmpty(canonicalUrl)
                    && !StringUtils.equalsIgnoreCase(fetchedID, canonicalUrl)
                    && canonicalTagsRedirectLimit >= redirectCounter) {

                    // If the canonical target is invalid or its fetch fails, the warning is logged
                    // and the unchanged current page is returned instead.
                    try {
                        String nRedirect = validateLink(canonicalUrl, parseCharSet);
                        if (StringUtils.isNotEmpty(nRedirect)) {
                            redirectCounter++;
                            // lastModified 0 and a null signature make the canonical target fetch
                            // unconditional.
                            return fetchWithRedirects(nRedirect, 0, null, redirectCounter);
                        }
                    } catch (Exception ex) {
                        LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {}", fetchedID);
                    }
                }

                return new WebContent(fetchedID, newLastModified,
                        objectMapper.writeValueAsString(signatureMap), "Unmodified");
            } else if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
                respMetadata.put("length_l", contentLength);
                return Content.createDiscardContent(fetchedID, 0, null, "Too large", respMetadata);
            } else if (splitOnly) {
                // The current response body is not read here. The splitter gets a callable that
                // issues a fresh GET when it needs the stream, and the finally block releases this
                // connection.
                content = new WebContent(fetchedID, newLastModified, objectMapper
                        .writeValueAsString(signatureMap), "Container");
                content.setEmbeddedContent(this.splitter.split(
                        fetchedID,
                        mimeType,
                        getSplitterInputStreamCallable(fetchedID),
                        config.getFullConfig(),
                        new HashMap<String, Object>() {{
                            put(RESP_HEADERS_FIELD, responseHeaders.stream().map(Object::toString).collect(Collectors.toList()));
                        }}));
                return content;
            } else {

                // content is still null at this point, and handleFetchEntity builds the real
                // result.
                final FetchEntityParameters fetchEntityParameters = FetchEntityParameters.builder()
                        .withParseCharSet(parseCharSet)
                        .withReq(req)
                        .withResp(resp)
                        .withMimeType(mimeType)
                        .withOrigID(origID)
                        .withContent(content)
                        .withNewLastModified(newLastModified)
                        .withSignatureMap(signatureMap)
                        .withCharSet(charSet)
                        .withRedirectCounter(redirectCounter)
                        .withParseable(isParseable)
                        .withFetchedID(fetchedID)
                        .withCrawlJS(crawlJS)
                        .build();

                final ResultPlaceHolder placeHolder =
                        handleFetchEntity(fetchEntityParameters);

                screenshot = placeHolder.screenShot;
                content = placeHolder.content;
            }
            // Only sitemap results and entity results reach this line, because the other branches
            // return early.
            if (null != responseHeaders && !responseHeaders.isEmpty()) {
                content.setStrings(RESP_HEADERS_FIELD, responseHeaders.stream().map(Object::toString).collect(Collectors.toList()));
            }
        } finally {
            // Runs even when an exception is thrown, so the pooled connection is always given back
            // and the expiry sweep still gets its chance.
            req.releaseConnection();
            checkExpiredConnections();
        }

        // The screenshot is attached only on the entity path, since that is the only path that
        // sets it.
        if (StringUtils.isNotBlank(screenshot)) {
            content.setString(SCREENSHOT_FIELD, screenshot);
        }
        return content;
    }

    /**
     * Reads the body and builds the Content for the full fetch path. HTML and XML are read
     * (through the browser when crawlJS is on, otherwise over HTTP), checked against X-Robots-Tag,
     * parsed by parseContent and optionally passed to the secondary parser. Any other type is
     * stored as raw bytes together with its mimeType and charSet.
     */
    ResultPlaceHolder handleFetchEntity(final FetchEntityParameters fep) throws Exception {

        final ResultPlaceHolder placeHolder = new ResultPlaceHolder();
        placeHolder.fetchedID = fep.getFetchedID();

        if (PARSEABLE_MIME_TYPES.contains(fep.getMimeType())) {
            if (fep.isCrawlJS()) {
                // The browser loads the original URL. Its final URL then replaces fetchedID, so
                // browser-side redirects are reflected in the result.
                WebDriverResult result = webDriverEngine.getEvaluatedJS(fep.getOrigID());
                if (result != null && result.getSource() != null && result.getCurrentUrl() != null) {
                    if (this.diagnosticMode) {
                        LOG.info("Javascript evaluated for url {} successfully", result.getCurrentUrl());
                    }
                    placeHolder.fetchedID = result.getCurrentUrl();
                    // The page source is encoded with the parse charset so that parseContent
                    // decodes it back with the same charset.
                    placeHolder.rawContent = result.getSource().getBytes(fep.getParseCharSet());
                    placeHolder.screenShot = result.getScreenshot();
                }
            }

            // Falls back to the HTTP body when JS crawling is off or the browser returned no
            // usable result.
            if (!(fep.isCrawlJS()) || placeHolder.rawContent == null) {
                placeHolder.rawContent = HttpClientUtil.readEntity(
                        fep.getReq(),
                        fep.getResp(),
                        exec.get(), timeoutMS);
            }

            // Release the httpClient connection regardless of what follows
            EntityUtils.consume(fep.getResp().getEntity());
            // The connection is released before parsing, because parseContent may start new
            // fetches that need pool slots.
            fep.getReq().releaseConnection();

            //Check response headers
            final RobotsDirective directive = getRobotsDirective(fep.getResp());

            // With both noindex and nofollow set there is nothing to index or follow, so parsing
            // is skipped and a WebContent carrying "noindex header" is returned.
            if (directive.nofollow && directive.noindex) {
                if (diagnosticMode) {
                    LOG.info("Found nofollow, noindex robots header on {}. Skipping parsing.", placeHolder.fetchedID);
                }

                placeHolder.content = new WebContent(placeHolder.fetchedID, 0, "noindex header");
                return placeHolder;
            }

            // Header nofollow is passed in so that parseContent merges it with the page's own
            // robots meta.
            placeHolder.content = parseContent(placeHolder.fetchedID,
                    fep.getNewLastModified(), fep.getSignatureMap(), placeHolder.rawContent, fep.getParseCharSet(),
                    fep.getMimeType(), fep.getCharSet(), directive.nofollow, fep.getRedirectCounter());

            // With noindex alone, the links collected by parseContent stay on the content while
            // the raw body is dropped and a discard message is set.
            if (directive.noindex) {
                placeHolder.content.nullifyRawContent();
                if (diagnosticMode) {
                    LOG.info("Found noindex robots header on {}, discarding.", placeHolder.fetchedID);
                }

                placeHolder.content.setDiscardMessage("noindex header");
            } else if (!placeHolder.content.isDiscarded() && fep.isParseable()) {
                applySecondaryParseTransform(placeHolder.fetchedID, fep.getMimeType(), obeyCharSet,
                        this.splitter.getParser(), placeHolder.content);
            }
        } else {
            // Non-markup bodies skip Jsoup and robots checks, and the bytes are stored unchanged.
            placeHolder.rawContent = HttpClientUtil.readEntity(
                    fep.getReq(),
                    fep.getResp(),
                    exec.get(), timeoutMS);

            EntityUtils.consume(fep.getResp().getEntity());

            placeHolder.content = new WebContent(placeHolder.fetchedID, fep.getNewLastModified(),
                    objectMapper.writeValueAsString(fep.getSignatureMap()), placeHolder.rawContent);
            placeHolder.content.setString("mimeType", fep.getMimeType());
            if (null != fep.getCharSet()) {
                placeHolder.content.setString("charSet", fep.getCharSet());
            }
        }
        return placeHolder;
    }

    /**
     * Every caller that needs the client comes through here, so when smart form logins are paired
     * with jsEnabledAuth the browser authenticates on each call before the shared client is
     * returned.
     */
    private CloseableHttpClient getHttpClient() {
        if (credentialWrapper.hasSmartFormLogins() && jsEnabledAuth) {
            webDriverEngine.authenticate();
        }
        return httpClient;
    }

    // Reads a value from the JSON signature map; a non-JSON signature is treated as a bare etag.
    @VisibleForTesting
    String getValueFromSignature(String signature, String key) {
        // Examples: '{"etag":"\"a\""}' with key "etag" gives "\"a\"". A non-JSON '"a"' or 'W/"a"'
        // is returned as is for "etag", and gives null for "canonical_tag". Any other non-JSON
        // text logs a warning and gives null, as do null or empty signatures.
        if (StringUtils.isNotEmpty(signature)) {
            try {
                final Map<String, String> signatureMap = objectMapper.readValue(signature, Map.class);
                // A key missing from the map yields null.
                return signatureMap.getOrDefault(key, null);
            } catch (IOException ex) {
                //if it is not json. We only have etag stored.
                //Check for weak etag first
                if (signature.startsWith("W/") || signature.startsWith("\"")) {
                    if ("etag".equals(key)) {
                        return signature;
                    } else if ("canonical_tag".equals(key)) {
                        return null;
                    }
                }
                LOG.warn("Error converting signature string to map", ex);
            }
        }
        return null;
    }


    /**
     * Feeds the stored raw bytes to the pipeline parser. The success callback copies every parsed
     * field, its hints and the parser metadata onto the same Content, while parse errors are only
     * logged.
     */
    private void applySecondaryParseTransform(final String resourceName,
                                              final String mimeType, final boolean obeyCharSet,
                                              final ParsingComponent parser,
                                              final Content content) throws IOException {

        // A canonical or meta-refresh redirect followed inside parseContent can return
        // Content.DELETED when its target answered 404 or 410.
        if (content == Content.DELETED) {
            throw new IOException("A 404 redirect, skipping ...");
        }

        // The raw document id is built from the connector type, the datasource id and the resource
        // name.
        final ParserContext parserContext = ParsingHelper.newContext(resourceName, mimeType, ArchivingHelper
                .buildRawDocumentId(config.getFullConfig().getConnectorType(), config.getFullConfig().getID(), resourceName), config.getFullConfig()
                .getCollectionId(), config.getFullConfig().getPipelineId(), config.getFullConfig().getParserId());
        // The content's "charSet" field exists only when the response declared a charset, so
        // otherwise the charset set here is null.
        if (obeyCharSet) {
            parserContext.setCharset(content.getFirstString("charSet"));
        }

        InputStream is = null;
        // The stream is closed in the finally block even when the parser throws.
        try {
            is = new ByteArrayInputStream(content.getRawContent());

            parser.parse(is,
                    parserContext,
                    (doc, ctx) -> {
                        LOG.debug("Applying Parser 'content' fields to document");
                        for (String name : doc.getFieldNames()) {
                            content.set(name, doc.getFieldValues(name));
                            content.addFieldHints(name, doc.getHints(name));
                        }
                        LOG.debug("Applying Parser 'metadata' fields to document");
                        AndaParsingHelper.assignParserMetadataFields(parserContext, content);
                    },
                    (e, ctx) -> {
                        LOG.error("Error while parsing", e);
                    });
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Parses the body with Jsoup and decides the page's result. A canonical tag or meta refresh
     * can replace it with the result of fetching the redirect target. Robots meta and header
     * nofollow can drop links or content. Otherwise the body is stored raw, or re-serialized after
     * filtering, with selected fields, links, mimeType and charSet attached.
     */
    @SuppressWarnings("ConstantConditions")
    Content parseContent(final String fetchedID, final long newLastModified,
                         Map<String, String> sigMap, final byte[] rawContent, final String parseCharSet,
                         final String mimeType, final String charSet, final boolean headerNoFollow, int redirectCounter)
            throws Exception {
        // Parse content
        final Parser parser =
                (XML_MIMETYPES.contains(mimeType) ? Parser.xmlParser() : Parser.htmlParser());

        // fetchedID serves as the base URI, which lets absUrl turn relative hrefs into absolute
        // links.
        final Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
        document.outputSettings().charset(parseCharSet);
        document.outputSettings().escapeMode(Entities.EscapeMode.extended); // extended entities,
        // eg &eac;
        // instead of &#xc9;

        //Check for canonical tag.
        final Elements elements = document.select("link[rel=canonical]");
        // The canonical URL is recorded in sigMap before any comparison. That way the stored
        // signature carries it even when it equals the current URL, and the unmodified path can
        // use it on the next crawl.
        if (this.followCanonicalTags && !elements.isEmpty() && canonicalTagsRedirectLimit >= redirectCounter) {

            final String newFetchedId = elements.first().absUrl("href");
            sigMap.put("canonical_tag", newFetchedId);

            if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
                try {
                    final String nRedirect = validateLink(newFetchedId, parseCharSet);
                    if (null == nRedirect) {
                        throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
                    }
                    redirectCounter++;
                    // The canonical page replaces this one with the counter raised by one. Any
                    // failure, including an invalid URL, is logged and processing continues with
                    // the current page.
                    return fetchWithRedirects(nRedirect, 0, null, redirectCounter);
                } catch (Exception ex) {
                    LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}", fetchedID, ex);
                }
            }
        }

        // Meta-refresh hops have no counter. A refresh loop recurses until the stack overflows,
        // which is reported as a plain Exception telling the user to disable the option.
        if (this.respectMetaEquivRedirects) {
            String redirect = getMetaEquivRedirect(document);
            if (null != redirect) {
                String nRedirect = validateLink(redirect, parseCharSet);
                if (null == nRedirect) {
                    throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
                }
                try {
                    return fetch(nRedirect, 0, null);
                } catch (StackOverflowError e) {
                    throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect " +
                            "loop, disable 'respectMetaEquivRedirects'");
                }
            }
        }

        // Robots rules from the page's meta tags. The header's nofollow is added to them just
        // below.
        final RobotsDirective directive = getRobotsDirective(document);

        if (headerNoFollow) {
            directive.nofollow = true;
        }

        // When both noindex and nofollow apply, no links or body are kept.
        if (directive.noindex && directive.nofollow) {
            if (this.diagnosticMode) {
                LOG.info("Found nofollow, noindex robots header on {}. Skipping parsing.", fetchedID);
            }

            return new WebContent(fetchedID, 0, "noindex meta tag");
        }

        // First of all, fiddle with the HTML to strip out unneeded sections so as not to
        // muck with our links.
        Set<String> links;
        WebContent content;

        // Filtered content is stored as the re-serialized document bytes rather than the original
        // bytes, so the index sees only what the filter kept.
        if (this.doContentFiltering) {
            if (this.scrapeLinksBeforeFiltering) {
                links = getLinks(document, parseCharSet, mimeType, obeyLinkNofollow);
                this.filter.filter(document);
            } else {
                // Filter out excluded content and filter out unwanted links
                this.filter.filter(document);
                links = getLinks(document, parseCharSet, mimeType, obeyLinkNofollow);
            }
            content = new WebContent(fetchedID, newLastModified,
                    objectMapper.writeValueAsString(sigMap),
                    document.toString().getBytes(parseCharSet));
        } else {
            links = getLinks(document, parseCharSet, mimeType, obeyLinkNofollow);
            content = new WebContent(fetchedID, newLastModified,
                    objectMapper.writeValueAsString(sigMap), rawContent);
        }

        // Field selection runs on the document after filtering, so excluded parts cannot feed
        // selected fields.
        if (this.doContentSelection) {
            // Append field selection data
            doContentSelection(document, content);
        }

        content.setDocument(document);

        // nofollow keeps the page but drops every link, and in diagnostic mode each dropped link
        // is logged first.
        if (directive.nofollow) {

            if (this.diagnosticMode) {
                for (String s : links) {
                    LOG.info("Link found on page {} marked with nofollow robots directive: {}", fetchedID, s);
                }
            }
            links.clear();
        }

        // noindex replaces the content, which discards the document and the selected fields, but
        // the links gathered above are still added below.
        if (directive.noindex) {
            if (this.diagnosticMode) {
                LOG.info("noindex meta tag present on {}, skipping indexing", fetchedID);
            }

            content = new WebContent(fetchedID, 0, "noindex meta tag");
        }

        content.addLinks(links);
        content.setString("mimeType", mimeType);
        if (null != charSet) {
            content.setString("charSet", charSet);
        }
        return content;
    }

    /**
     * For example, the header value "noindex, nofollow" sets both flags, and "none" does the same.
     */
    RobotsDirective getRobotsDirective(HttpResponse resp) {
        if (!obeyRobotsMeta) {
            return new RobotsDirective();
        }

        return toRobotDirective(Arrays.stream(resp.getHeaders("X-Robots-Tag"))
                .map(NameValuePair::getValue)
                .flatMap(this::robotsDirectivesSplit));
    }

    /**
     * Each robots meta tag's content is split like header values, so "NOINDEX, Follow" sets only
     * noindex.
     */
    private RobotsDirective getRobotsDirective(Document document) {
        if (!obeyRobotsMeta) {
            return new RobotsDirective();
        }

        // check robots meta tags
        Elements elements = document.select("meta[name=robots]");

        return toRobotDirective(elements
                .stream()
                .map(e -> e.attr("content"))
                .flatMap(this::robotsDirectivesSplit));
    }

    /**
     * A directive is set once any token matches, and tokens are compared exactly, so a token with
     * extra words attached does not match.
     */
    private RobotsDirective toRobotDirective(Stream<String> robotsMeta) {
        final RobotsDirective directive = new RobotsDirective();

        robotsMeta.forEach(it -> {
            if (it.equals("noindex") || it.equals("none")) {
                directive.noindex = true;
            }

            if (it.equals("nofollow") || it.equals("none")) {
                directive.nofollow = true;
            }
        });

        return directive;
    }

    /**
     * For example, " NoIndex , FOLLOW" yields "noindex" and "follow".
     */
    private Stream<String> robotsDirectivesSplit(String robotsMeta) {
        return Arrays.stream(robotsMeta.split(","))
                .map(c -> c.trim().toLowerCase());
    }

    /**
     * Waits on each helper executor, polling every 100 ms with no upper bound, so it returns only
     * after in-flight requests finish. Only then does it close the client, the browser engine and
     * the SPNEGO login.
     */
    public void shutdown() {
        for (ExecutorService requestExecutor : requestExecutors.values()) {
            requestExecutor.shutdown();
            while (!requestExecutor.isTerminated()) {
                Utils.sleep(100);
            }
        }
        if (null != httpClient) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.warn("Failed to close the http client", e);
            }
        }

        if (webDriverEngine != null) {
            webDriverEngine.quit();
        }

        if (spnegoAuth != null) {
            spnegoAuth.close();
        }
    }

    /**
     * Collects problems into a map keyed by config field and throws them together at the end,
     * except for an invalid maxSizeBytes, which throws at once. A successful Kerberos check also
     * leaves a logged-in spnegoAuth on this instance.
     */
    @CoverageIgnore
    public void validateConfig(CrawlConfig.View testConfig)
            throws CrawlConfigException {
        Map<String, String> errors = new HashMap<>();

        // The high-performance JS mode needs a driver executable in the directory named by the
        // "var.dir" system property, and its file name differs between Windows and other systems.
        if (testConfig.getBoolean("useHighPerfJsEval", false)) {
            final boolean isWindows = OSUtils.isWindows();
            boolean prereqsInstalled = false;
            if (isWindows) {
                if (new File(System.getProperty("var.dir"), "chromedriver.exe").exists()) {
                    prereqsInstalled = true;
                }
            } else {
                if (new File(System.getProperty("var.dir"), "chromedriver").exists()) {
                    prereqsInstalled = true;
                }
            }

            if (!prereqsInstalled) {
                if (isWindows) {
                    errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome\\bin\\install-high-perf-web-deps.ps1\" before using high performance javascript evaluation.");
                } else {
                    errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" before using high performance javascript evaluation.");
                }
            }
        }

        // kerberos initial setup
        if (testConfig.getBoolean("kerberosEnabled", false)) {
            try {
                this.spnegoAuth = new SpnegoAuthImpl(testConfig.getString("kerberosLoginContextName"),
                        testConfig.getString("kerberosSpn"),
                        GSSName.NT_HOSTBASED_SERVICE,
                        testConfig.getString("kerberosPrincipal"),
                        testConfig.getString("kerberosKeytabFile"),
                        testConfig.getString("kerberosKeytabBase64"),
                        testConfig.getString("kerberosPassword"),
                        this.diagnosticMode);
                spnegoAuth.initLoginContext();
            } catch (Exception e) {
                // The error text includes the exception message and the full stack trace to help
                // with diagnosis.
                errors.put("kerberosPrincipal", "Could not log in as principal " + testConfig.getString("kerberosPrincipal") + ". Error: " + e.getMessage() + ", Stacktrace: " + ExceptionUtils.getFullStackTrace(e));
            }
        }

        // credentials
        HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
        if (creds != null && creds.length > 0) {
            for (int i = 0; i < creds.length; i++) {
                HttpCredential credential = creds[i];
                StringBuilder problemMsg = new StringBuilder();
                // A null type becomes "" and lands in the default branch as a missing or invalid
                // type.
                switch (null == credential.getType() ? "" : credential.getType()) {
                    case "basic":
                    case "digest":
                    case "ntlm":
                        if (null == credential.getHost())
                            problemMsg.append("missing '").append("host").append("'; ");
                        // Only a negative port counts as missing.
                        if (0 > credential.getPort())
                            problemMsg.append("missing '").append("port").append("'; ");
                        if (null == credential.getUserName())
                            problemMsg.append("missing '").append("userName").append("'; ");
                        if (null == credential.getPassword())
                            problemMsg.append("missing '").append("password").append("'; ");

                        break;
                    case "form":
                        if (null == credential.getAction())
                            problemMsg.append("missing '").append("action").append("'; ");

                        if (null == credential.getFormParams())
                            problemMsg.append("missing '").append("params").append("'; ");
                        break;
                    case "smartForm":
                        if (null == credential.getLoginLink())
                            problemMsg.append("missing '").append("loginUrl").append("'; ");
                        if (null == credential.getFormParams())
                            problemMsg.append("missing '").append("params").append("'; ");
                        break;
                    default:
                        problemMsg.append("missing or invalid 'type'; ");
                }

                if (problemMsg.length() > 0)
                    errors.put("credentialsFile", "Credential #" + (i + 1)
                                                  + " of " + creds.length + " is mal-formatted or incomplete: " + problemMsg
                                                          .toString());
            }
        }

        // Valid values are -1 or a positive number. For example, 0 or -5 throws immediately before
        // any other error is reported.
        int maxSizeBytes = testConfig.getInteger("maxSizeBytes", Integer.valueOf("4194304").intValue());
        if (0 >= maxSizeBytes && -1 != maxSizeBytes) {
            throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
        }

        if (0 >= testConfig.getInteger("timeoutMS", Integer.valueOf("10000").intValue())) {
            errors.put("timeoutMS", "timeoutMS must be > 0");
        }

        if (0 > testConfig.getInteger("requestRetryCount", Integer.valueOf("0").intValue())) {
            errors.put("requestRetryCount", "requestRetryCount must be >= 0");
        }

        String defaultCharSet = testConfig.getString("defaultCharSet", "UTF-8");
        if (!Charset.isSupported(defaultCharSet)) {
            errors.put("defaultCharSet", "Unsupported defaultCharSet: '" + defaultCharSet + "'");
        }

        // Start links are normalized the same way init does. Two entries that the normalizer maps
        // to the same string are reported as a duplicate.
        try {
            final HttpLinkNormalizer linkNormalizer = new HttpLinkNormalizer(
                    testConfig.getBoolean("appendTrailingSlashToLinks", Boolean.valueOf("false")),
                    testConfig.getBoolean("discardLinkURLQueries", Boolean.valueOf("false")),
                    testConfig.getBoolean("discardLinkURLAnchors", Boolean.valueOf("true")));
            final Set<String> startLinks = new HashSet<>();
            for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
                startLink = linkNormalizer.normalize(startLink, "UTF-8");
                if (startLinks.contains(startLink)) {
                    errors.put("startLinks", "Duplicated startLink:" + startLink);
                }
                startLinks.add(startLink);
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            errors.put("startLinks", e.getMessage());
        }

        if (!errors.isEmpty())
            throw new CrawlConfigException(errors);
    }

    /**
     * Defaults: no trailing slash is added, queries are kept and anchors are discarded.
     * validateConfig builds a normalizer with the same settings.
     */
    protected void setupLinkNormalization() {
        this.linkNormalizer = new HttpLinkNormalizer(
                config.getBoolean("appendTrailingSlashToLinks", Boolean.valueOf("false")),
                config.getBoolean("discardLinkURLQueries", Boolean.valueOf("false")),
                config.getBoolean("discardLinkURLAnchors", Boolean.valueOf("true")));
    }

    /**
     * Every raw link passes through addLinkIfValid, so the set holds only normalized links that
     * are allowed by the link checker and robots.txt.
     */
    protected Set<String> getLinks(Document doc, String charSet, String mimeType, boolean obeyLinkNofollow)
            throws URISyntaxException {
        Set<String> links = new HashSet<>();
        for (String link : getRawLinks(doc, mimeType, obeyLinkNofollow)) {
            addLinkIfValid(link, links, charSet);
        }
        return links;
    }

    /**
     * Gathers hrefs from anchors and srcs from frames and iframes, resolved against the document
     * base. A value absUrl cannot resolve comes back empty and is dropped later by addLinkIfValid.
     */
    private Set<String> getRawLinks(Document doc, String mimeType, boolean obeyLinkNofollow) {
        Set<String> links = new HashSet<>();

        Elements aLinks = doc.select("a");
        for (Element aLink : aLinks) {
            String rel = aLink.hasAttr("rel") ? aLink.attr("rel") : "";
            // Only a rel value that is exactly "nofollow" after trimming and lowercasing is
            // skipped. For example, rel="nofollow noopener" is still followed.
            if (obeyLinkNofollow && rel.trim().toLowerCase().equals("nofollow")) {
                if (this.diagnosticMode) {
                    LOG.info("Skipping link to " +
                            aLink.absUrl("href") + " due to rel='nofollow'");
                }
                continue;
            }
            links.add(aLink.absUrl("href"));
        }

        Elements frameLinks = doc.select("frame");
        for (Element frameLink : frameLinks) {
            links.add(frameLink.absUrl("src"));
        }

        Elements iframeLinks = doc.select("iframe");
        for (Element iframeLink : iframeLinks) {
            links.add(iframeLink.absUrl("src"));
        }

        if (XML_MIMETYPES.contains(mimeType)) {
            Elements rssLinks = doc.select("link");
            for (Element rssLink : rssLinks) {
                links.add(rssLink.hasAttr("href") ? rssLink.attr("href") : rssLink.text());
            }
        }
        return links;
    }

    /**
     * Null or blank links are ignored. Others are added only if validateLink returns a value.
     */
    public void addLinkIfValid(String link, Set<String> links, String charSet)
            throws URISyntaxException {
        if ((null != link) && (link.trim().length() > 0)) {
            String validLink = validateLink(link, charSet);
            if (validLink != null) {
                links.add(validLink);
            }
        }
    }

    /**
     * Checks run in order: normalization, then the optional link checker, then robots.txt when
     * obeyRobots is on. The first rejection returns null, and malformed URLs or bad encodings also
     * return null instead of throwing.
     */
    private String validateLink(String link, String charSet) throws URISyntaxException {
        String linkText = link;
        try {
            if (null == (linkText = this.linkNormalizer.normalize(linkText, charSet))) {
                if (this.diagnosticMode) {
                    LOG.info("Link is invalid: {}", link);
                }
                return null;
            }
            if (config.hasLinkChecker() && !(config.getLinkChecker().isLegalLink(linkText))) {
                return null;
            } else if (!this.obeyRobots || robotsIsAllowed(linkText)) {
                return linkText;
            } else {
                if (this.diagnosticMode) {
                    LOG.info("Link is disallowed by robots.txt: {}", linkText);
                }
                return null;
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            if (this.diagnosticMode) {
                LOG.info("Link is mal-formatted: {}", link, e);
            }
            return null;
        }
    }

    /**
     * All the include and exclude lists feed one JsoupFilter, which is created the first time any
     * list is present. Filtering is switched on only if at least one list exists.
     */
    private void setupContentFiltering() {
        String[] a;
        JsoupFilter f;

        if (null != (a = config.getStringArray("includeSelectors"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addIncludedFilters(a);
        }

        if (null != (a = config.getStringArray("includeTagIDs"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addIncludedTagIDs(a);
        }

        if (null != (a = config.getStringArray("includeTagClasses"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addIncludedTagClasses(a);
        }

        if (null != (a = config.getStringArray("includeTags"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addIncludedTags(a);
        }

        if (null != (a = config.getStringArray("excludeSelectors"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addExcludedFilters(a);
        }

        if (null != (a = config.getStringArray("excludeTagIDs"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addExcludedTagIDs(a);
        }

        if (null != (a = config.getStringArray("excludeTagClasses"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addExcludedTagClasses(a);
        }

        if (null != (a = config.getStringArray("excludeTags"))) {
            if (null == this.filter) {
                this.filter = (f = new JsoupFilter());
            } else {
                f = this.filter;
            }
            f.addExcludedTags(a);
        }

        if (null != this.filter) {
            this.doContentFiltering = true;
            // These two settings are read only when a filter exists, since without one they have
            // no effect.
            this.scrapeLinksBeforeFiltering = config.getBoolean("scrapeLinksBeforeFiltering");
            this.filter.setFilteringRootTags(config.getStringArray("filteringRootTags"));
        }
    } // end method setupContentFiltering

    /**
     * Turns tag, id and class names into selector strings and adds raw selectors unchanged.
     * Selection is enabled only when at least one selector results.
     */
    private void setupContentSelection() {
        String[] a;

        this.fieldSelectors = new ArrayList<>();

        if (null != (a = config.getStringArray("tagFields"))) {
            for (String tagField : a) {
                this.fieldSelectors.add(JsoupUtil.makeTag(tagField));
            }
        }

        if (null != (a = config.getStringArray("tagIDFields"))) {
            for (String tagIDField : a) {
                this.fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
            }
        }

        if (null != (a = config.getStringArray("tagClassFields"))) {
            for (String tagClassField : a) {
                this.fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
            }
        }

        if (null != (a = config.getStringArray("selectorFields"))) {
            this.fieldSelectors.addAll(Arrays.asList(a));
        }

        this.doContentSelection = !this.fieldSelectors.isEmpty();
    }

    /**
     * The field name is the selector string itself. Script elements contribute their data because
     * Jsoup's text() skips script bodies. A selector with no matches sets no field.
     */
    private void doContentSelection(Document doc, Content c) {
        for (String fieldSelector : this.fieldSelectors) {
            Elements fieldSelectionElements = doc.select(fieldSelector);
            if (!fieldSelectionElements.isEmpty()) {
                List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
                for (Element fieldSelectionElement : fieldSelectionElements) {
                    if (fieldSelectionElement.tagName().equalsIgnoreCase("script")) {
                        fieldSelectionStrs.add(fieldSelectionElement.data());
                    } else {
                        fieldSelectionStrs.add(fieldSelectionElement.text());
                    }
                }
                c.setStrings(fieldSelector, fieldSelectionStrs);
            }
        }
    }

    /**
     * The splitter calls this lazily. It issues a fresh unconditional GET and accepts only status
     * 200. The open request is handed to InputStreamWrapper together with the body stream.
     */
    private Callable<InputStream> getSplitterInputStreamCallable(final String id) {

        return () -> {

            HttpGet req = new HttpGet();
            HttpContext context = setupRequest(id, 0, null, req);
            CloseableHttpClient httpClient = getHttpClient();

            HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
            //Status line & 2xx status
            int status = resp.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IOException("Non-OK HTTP status: " + status);
            }

            return new InputStreamWrapper(req, resp.getEntity().getContent());
        };
    }

    /**
     * Example: "ISO-8859-1" is kept, while null or an unknown name falls back to defaultCharSet.
     */
    private String getParseCharSet(String charSet) {
        return ((null != charSet) && (Charset.isSupported(charSet)) ? charSet : this.defaultCharSet);
    }

    String getMetaEquivRedirect(Document doc) {
        String redirect = null;
        Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
        if (!elements.isEmpty()) {
            Element e = elements.first();
            Matcher m =
                    META_EQUIV_REFRESH_REGEX.get()
                            .reset(e.attr("content"));
            // a refresh without a url only reloads the same page
            if (m.find() && null != m.group(1)) {
                redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
                if (this.diagnosticMode) {
                    LOG.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
                }
            }
        }
        return redirect;
    }

    /**
     * obeyRobotsDelay and robotsTXT are set only when obeyRobots is on. robotsTXT stays null
     * otherwise, and both robots helpers are reached only behind those flags.
     */
    private void setupRobots() {
        this.obeyRobots = config.getBoolean("obeyRobots", Boolean.valueOf("true"));
        if (this.obeyRobots) {
            this.obeyRobotsDelay = config.getBoolean("obeyRobotsDelay", Boolean.valueOf("true"));
            this.robotsTXT = new RobotsTxt(this.userAgent, config.getString("addedHeaders"));
        }
        this.obeyRobotsMeta = config.getBoolean("obeyRobotsMeta", Boolean.valueOf("true"));
        this.obeyLinkNofollow = config.getBoolean("obeyLinkNofollow", Boolean.valueOf("true"));
    }

    /**
     * May fetch the host's robots.txt through the shared client, bounded by timeoutMS.
     */
    private boolean robotsIsAllowed(String url) throws MalformedURLException {
        CloseableHttpClient httpClient = getHttpClient();
        return this.robotsTXT.isAllowed(url, httpClient, exec.get(), timeoutMS);
    }

    /**
     * May block the calling thread for the crawl delay that robots.txt requests.
     */
    private void robotsDelay(String url) throws InterruptedException, MalformedURLException {
        CloseableHttpClient httpClient = getHttpClient();
        this.robotsTXT.delay(url, httpClient, exec.get(), timeoutMS);
    }

    /**
     * Writes back a deduplicated set, so the original order of start links is lost. A single bad
     * link aborts init.
     */
    private void normalizeStartLinks() throws ComponentInitException {
        Set<String> startLinksNormalized = new HashSet<>();
        for (String startLink : config.getGlobalStringArray("startLinks", new String[0])) {
            try {
                startLink = linkNormalizer.normalize(startLink, "UTF-8");
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                throw new ComponentInitException(e.getMessage(), e);
            }
            startLinksNormalized.add(startLink);
        }
        config.setGlobalStringArray("startLinks", startLinksNormalized.toArray(new String[startLinksNormalized.size()]));
    }

    /**
     * Sitemap URLs are appended to the start links, skipping ones already listed, so that the
     * crawl fetches them and then expands them in fetchWithRedirects.
     */
    private void setupSitemaps() {
        this.sitemapURLs = new HashSet<>();
        String[] s = config.getStringArray("sitemapURLs");
        if (null != s) {
            sitemapURLs.addAll(Arrays.asList(s));
            List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
            for (String sitemapURL : this.sitemapURLs) {
                if (!startLinks.contains(sitemapURL)) {
                    startLinks.add(sitemapURL);
                }
            }
            config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
        }
    }

    private void setupBulkStartLinks() {
        List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks", new String[0])));
        String bulkURLs = config.getString("bulkStartLinks");
        if (bulkURLs != null && !bulkURLs.isEmpty()) {
            Arrays.stream(bulkURLs.split("\n")).map(String::trim).forEach(link -> {
                startLinks.add(link);
            });
        }
        config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
    }

    /**
     * Reads the job start date from the checkpoint parameters, or returns -1 when there is no
     * checkpoint or no such parameter.
     */
    private long getStartJobDate() {
        final Checkpoint checkpoint = this.config.getFullConfig().getCheckpoint();
        if (checkpoint != null && checkpoint.getParams().containsKey("start_job_date")) {
            final long startJobDate = (Long) checkpoint.getParams().get("start_job_date");
            LOG.info("Start Job date: [{}]", startJobDate);
            return startJobDate;
        }
        return -1;
    }

    /**
     * Sitemap entries are validated with UTF-8 regardless of the sitemap's own charset, and
     * rejected links are dropped.
     */
    private Set<String> getSitemapLinks(String url, long startJobDate) throws Exception {
        CloseableHttpClient client = getHttpClient();
        Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(), timeoutMS, startJobDate);

        Set<String> validLinks = new HashSet<>(sitemapLinks.size());
        for (String sitemapLink : sitemapLinks) {
            String validLink = validateLink(sitemapLink, "UTF-8");
            if (null != validLink) {
                validLinks.add(validLink);
            }
        }

        return validLinks;
    }

    /**
     * Any type other than "form" or "smartForm" (case-insensitive) counts as an HTTP login. For
     * example, "basic" and "ntlm" both set hasHttpLogins.
     */
    private CredentialsWrapper setupCredentials() throws ComponentInitException {
        CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
        for (HttpCredential credential : credentials) {
            if (credential.getType().equalsIgnoreCase("form")) {
                credentialsWrapper.setHasFormLogins(true);
            } else if (credential.getType().equalsIgnoreCase("smartForm")) {
                credentialsWrapper.setHasSmartFormLogins(true);
            } else {
                credentialsWrapper.setHasHttpLogins(true);
            }
        }
        if (credentialsWrapper.hasFormLogins()) {
            credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
        }

        if (credentialsWrapper.hasSmartFormLogins()) {
            credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode));
        }
        return credentialsWrapper;
    }

    /**
     * Runs the configured logins before every request. Cookies are cleared only when no login of
     * any kind is configured and maintainCookies is off, so logged-in sessions keep their cookies.
     */
    @VisibleForTesting
    HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req) throws URISyntaxException, IOException {
        CloseableHttpClient httpClient = getHttpClient();
        BasicHttpContext context = new BasicHttpContext();

        if (credentialWrapper.hasFormLogins()) {
            credentialWrapper.getFormLogins().login(httpClient);
        }

        if (credentialWrapper.hasSmartFormLogins() && !jsEnabledAuth) {
            credentialWrapper.getSmartFormLogins().login(httpClient, cookieStore);
        }

        if (!maintainCookies && !credentialWrapper.hasFormLogins()
            && !credentialWrapper.hasHttpLogins() && !credentialWrapper.hasSmartFormLogins()) {
            cookieStore.clear();
        }

        req.setURI(URIUtils.resolve(new URI(origID), ""));
        // Only a positive lastModified is sent. Unconditional fetches pass 0.
        if (0 < lastModified) {
            req.addHeader("If-Modified-Since",
                    HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
        }
        // The signature parameter here is the bare etag value, not the JSON signature map.
        if (null != signature) {
            req.addHeader("If-None-Match", signature);
        }
        // Add configured headers to request.
        String addedHeaders = config.getString("addedHeaders");

        // Adds the custom headers from "addedHeaders", which RobotsTxt also receives.
        HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);

        return context;
    }

    /**
     * Double-checked under the instance lock so that at most one thread sweeps expired pooled
     * connections in each 10 second window, while the other threads skip it without blocking.
     */
    @SuppressWarnings("Duplicates")
    private void checkExpiredConnections() {
        if ((System.currentTimeMillis() - connExpirationTimer.get()) > 10000L) {
            synchronized (this) {
                if ((System.currentTimeMillis() - connExpirationTimer.get()) > 10000L) {
                    manager.closeExpiredConnections();
                    connExpirationTimer.set(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Exposed so that tests can inspect cookies set by the login steps.
     */
    @VisibleForTesting
    BasicCookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Carries handleFetchEntity's results back to fetchWithRedirects: the possibly updated URL,
     * the body bytes, the browser screenshot and the built Content.
     */
    class ResultPlaceHolder {

        String fetchedID;
        byte[] rawContent;
        String screenShot;
        Content content;
    }

    /**
     * Robots flags for one response or page. Both default to false, which is also what
     * getRobotsDirective returns when obeyRobotsMeta is off.
     */
    class RobotsDirective {

        boolean noindex;
        boolean nofollow;

        RobotsDirective() {
            noindex = false;
            nofollow = false;
        }
    }
}
