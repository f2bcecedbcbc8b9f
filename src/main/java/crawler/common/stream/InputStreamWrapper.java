package crawler.common.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The body of a response, whose request's connection is released when the stream is closed.
 */
public class InputStreamWrapper extends FilterInputStream {

  private final HttpRequestBase request;

  public InputStreamWrapper(HttpRequestBase request, InputStream in) {
    super(in);
    this.request = request;
  }

  @Override
  public void close() throws IOException {
    // releaseConnection sits in finally, so the connection is released even when closing the body
    // throws.
    try {
      super.close();
    } finally {
      request.releaseConnection();
    }
  }
}
