/*
 * getLinks first asks the shared context whether the URL was seen, then fetches and parses it
 * through read. For an index it recurses into each child and merges the children's link sets; for
 * a plain map it takes the entries' URLs. The context's visited set is the only state carried
 * through the recursion, so one context serves one whole reading.
 */
package crawler.common.http;

import crawler.common.config.CrawlConfig;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.SiteMapURL;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Reads the links that a site map lists (XML, text or RSS, gzipped or not), following the site maps
 * of a site map index. With incremental crawling, a link whose last modification is older than
 * the start of the last job is left out.
 */
public class Sitemaps {

  private Sitemaps() {
  }

  public static Set<String> getLinks(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS,
      long startJobDate, SitemapsContext context, CrawlConfig.View config) throws Exception {
    Set<String> links = new HashSet<>();
    // A URL already read yields an empty set, which also stops an index that lists itself, or a
    // cycle of indexes, from recursing without end.
    if (!context.visit(url)) {
      return links;
    }
    AbstractSiteMap sitemap = read(url, client, executor, timeoutMS);
    if (sitemap instanceof SiteMapIndex) {
      for (AbstractSiteMap child : ((SiteMapIndex) sitemap).getSitemaps()) {
        links.addAll(getLinks(child.getUrl().toString(), client, executor, timeoutMS, startJobDate, context, config));
      }
    } else {
      for (SiteMapURL link : ((SiteMap) sitemap).getSiteMapUrls()) {
        // Dates compare in epoch milliseconds. A link without a last-modified date is always kept,
        // and so is every link when startJobDate is zero or below. For example, with startJobDate
        // 1000 a link modified at 999 is dropped and one modified at 1000 is kept.
        if (context.isIncremental() && startJobDate > 0 && link.getLastModified() != null
            && link.getLastModified().getTime() < startJobDate) {
          continue;
        }
        links.add(link.getUrl().toString());
      }
    }
    return links;
  }

  private static AbstractSiteMap read(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws Exception {
    HttpGet req = new HttpGet(url);
    try {
      HttpResponse resp = HttpClientUtil.request(client, req, new BasicHttpContext(), executor, timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      // Only a 200 answer is parsed. Any other answer has its body consumed, and its exception
      // propagates out through every level of getLinks, ending the whole reading rather than just
      // this branch.
      if (status != 200) {
        EntityUtils.consume(resp.getEntity());
        throw new IOException("Non-OK HTTP status " + status + " for site map " + url);
      }
      ContentType type = ContentType.get(resp.getEntity());
      return new SiteMapParser().parseSiteMap(null == type ? null : type.getMimeType(),
          EntityUtils.toByteArray(resp.getEntity()), new URL(url));
    } finally {
      req.releaseConnection();
    }
  }
}
