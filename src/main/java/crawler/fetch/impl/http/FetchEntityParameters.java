/*
 * Carries what the web fetcher gathered about one response as a single value: request, response,
 * types, charsets, ids, signature data and redirect count. Instances come only from the Builder,
 * because the constructor is private and the fields have no setters. Any field never set stays
 * null, zero or false.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * What the web fetcher knows of a response whose body it is about to read.
 */
public class FetchEntityParameters {

  private String parseCharSet;
  private HttpGet req;
  private HttpResponse resp;
  private String mimeType;
  private String origID;
  private Content content;
  /**
   * Boxed, so null (never set) is distinct from a time of 0.
   */
  private Long newLastModified;
  /**
   * Stored as given by the builder, not copied.
   */
  private Map<String, String> signatureMap;
  private String charSet;
  /**
   * 0 unless withRedirectCounter is called.
   */
  private int redirectCounter;
  private boolean parseable;
  private String fetchedID;
  private boolean crawlJS;

  private FetchEntityParameters() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getParseCharSet() {
    return parseCharSet;
  }

  public HttpGet getReq() {
    return req;
  }

  public HttpResponse getResp() {
    return resp;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getOrigID() {
    return origID;
  }

  public Content getContent() {
    return content;
  }

  public Long getNewLastModified() {
    return newLastModified;
  }

  public Map<String, String> getSignatureMap() {
    return signatureMap;
  }

  public String getCharSet() {
    return charSet;
  }

  public int getRedirectCounter() {
    return redirectCounter;
  }

  public boolean isParseable() {
    return parseable;
  }

  public String getFetchedID() {
    return fetchedID;
  }

  public boolean isCrawlJS() {
    return crawlJS;
  }

  public static class Builder {

    /**
     * Each Builder fills one instance in place, so every with-call mutates the object that build
     * returns.
     */
    private final FetchEntityParameters parameters = new FetchEntityParameters();

    public Builder withParseCharSet(String parseCharSet) {
      parameters.parseCharSet = parseCharSet;
      return this;
    }

    public Builder withReq(HttpGet req) {
      parameters.req = req;
      return this;
    }

    public Builder withResp(HttpResponse resp) {
      parameters.resp = resp;
      return this;
    }

    public Builder withMimeType(String mimeType) {
      parameters.mimeType = mimeType;
      return this;
    }

    public Builder withOrigID(String origID) {
      parameters.origID = origID;
      return this;
    }

    public Builder withContent(Content content) {
      parameters.content = content;
      return this;
    }

    public Builder withNewLastModified(Long newLastModified) {
      parameters.newLastModified = newLastModified;
      return this;
    }

    public Builder withSignatureMap(Map<String, String> signatureMap) {
      parameters.signatureMap = signatureMap;
      return this;
    }

    public Builder withCharSet(String charSet) {
      parameters.charSet = charSet;
      return this;
    }

    public Builder withRedirectCounter(int redirectCounter) {
      parameters.redirectCounter = redirectCounter;
      return this;
    }

    public Builder withParseable(boolean parseable) {
      parameters.parseable = parseable;
      return this;
    }

    public Builder withFetchedID(String fetchedID) {
      parameters.fetchedID = fetchedID;
      return this;
    }

    public Builder withCrawlJS(boolean crawlJS) {
      parameters.crawlJS = crawlJS;
      return this;
    }

    /**
     * Returns that same instance rather than a copy: a with-call made after build changes the
     * built parameters, and two build calls return one object.
     */
    public FetchEntityParameters build() {
      return parameters;
    }
  }
}
