package crawler.fetch.impl.http;

import crawler.control.impl.local.LocalCrawlController;

/**
 * The crawl controller of web crawls.
 */
public class WebCrawlController extends LocalCrawlController {
}
