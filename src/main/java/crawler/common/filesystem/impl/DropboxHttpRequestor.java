/*
 * Carries two millisecond timeouts from construction into the SDK's connection setup hook.
 */
package crawler.common.filesystem.impl;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

// Applies the configured connect and read timeouts to every Dropbox connection.
public class DropboxHttpRequestor extends StandardHttpRequestor {
  private int connectTimeout;
  private int readTimeout;

  public DropboxHttpRequestor(int connectTimeout, int readTimeout) {
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  /**
   * The SDK calls this hook for each connection; HttpsURLConnection treats 0 as no timeout, and a
   * negative value makes it throw IllegalArgumentException.
   */
  @Override
  protected void configureConnection(HttpsURLConnection conn) throws IOException {
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
  }
}
