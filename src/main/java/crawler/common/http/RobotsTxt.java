package crawler.common.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The robots.txt rules of each site that the crawl visits, read once a site and kept for the
 * crawl: which of its pages the crawler's agent may fetch, and how long to wait between fetches
 * (its Crawl-delay). A site without a robots.txt (a 4xx answer) allows everything; one whose
 * robots.txt can't be read (a 5xx answer or an error) allows nothing.
 */
public class RobotsTxt {

  private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);

  private final UserAgent userAgent;
  private final String addedHeaders;
  private final SimpleRobotRulesParser parser = new SimpleRobotRulesParser();
  private final Map<String, BaseRobotRules> rules = new ConcurrentHashMap<>();
  private final Map<String, Long> lastFetches = new ConcurrentHashMap<>();

  public RobotsTxt(UserAgent userAgent, String addedHeaders) {
    this.userAgent = userAgent;
    this.addedHeaders = addedHeaders;
  }

  public boolean isAllowed(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws MalformedURLException {
    return rulesOf(url, client, executor, timeoutMS).isAllowed(url);
  }

  /**
   * Waits until the site's crawl delay has passed since the last fetch from it.
   */
  public void delay(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws InterruptedException, MalformedURLException {
    long crawlDelay = rulesOf(url, client, executor, timeoutMS).getCrawlDelay();
    if (crawlDelay <= 0) {
      return;
    }
    String site = site(url);
    // The lock is per site, so threads fetching one site wait in turn while other sites proceed.
    synchronized (site.intern()) {
      // The delay is treated as milliseconds: last fetch at 1000, delay 500, now 1200 gives a wait
      // of 300. With no earlier fetch the wait is negative and nothing sleeps.
      long wait = lastFetches.getOrDefault(site, 0L) + crawlDelay - System.currentTimeMillis();
      if (wait > 0) {
        Thread.sleep(wait);
      }
      // Stamped after the sleep, so the next fetch waits a full delay from now.
      lastFetches.put(site, System.currentTimeMillis());
    }
  }

  private BaseRobotRules rulesOf(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws MalformedURLException {
    String site = site(url);
    // robots.txt is read at most once per site, and whatever rules result, including ALLOW_NONE
    // after an error, are kept for the whole crawl.
    return rules.computeIfAbsent(site, key -> read(key + "/robots.txt", client, executor, timeoutMS));
  }

  private BaseRobotRules read(String robotsUrl, CloseableHttpClient client, ExecutorService executor, int timeoutMS) {
    HttpGet req = new HttpGet(robotsUrl);
    HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
    try {
      HttpResponse resp = HttpClientUtil.request(client, req, new BasicHttpContext(), executor, timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      if (status >= 200 && status < 300) {
        ContentType type = ContentType.get(resp.getEntity());
        // A robots.txt without a content type is parsed as plain text.
        return parser.parseContent(robotsUrl, EntityUtils.toByteArray(resp.getEntity()),
            null == type ? "text/plain" : type.getMimeType(), userAgent.getAgentName());
      }
      // The body is consumed so that the connection can be reused.
      EntityUtils.consume(resp.getEntity());
      // A 4xx status gives rules that allow everything; a 5xx status gives rules that allow
      // nothing.
      return parser.failedFetch(status);
    } catch (Exception e) {
      LOG.warn("Could not read {}, no page of the site is allowed", robotsUrl, e);
      return new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE);
    } finally {
      req.releaseConnection();
    }
  }

  private static String site(String url) throws MalformedURLException {
    URL parsed = new URL(url);
    // The site key holds the authority, so the same host on another port or with user info counts
    // as another site.
    return parsed.getProtocol() + "://" + parsed.getAuthority();
  }
}
