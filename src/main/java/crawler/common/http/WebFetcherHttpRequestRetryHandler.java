package crawler.common.http;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a request that failed with an I/O error up to a number of times, whether or not it was
 * sent already (the crawler's requests are GETs).
 */
public class WebFetcherHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

  /**
   * true also retries requests that were already fully sent.
   */
  public WebFetcherHttpRequestRetryHandler(int retryCount) {
    super(retryCount, true);
  }
}
