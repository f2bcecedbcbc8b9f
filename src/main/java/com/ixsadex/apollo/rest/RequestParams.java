package com.ixsadex.apollo.rest;

import java.util.List;
import java.util.Map;

/**
 * The query parameters of the request being answered.
 */
public class RequestParams {

  /**
   * Each name maps to every value sent for it; the map is kept as given, not copied.
   */
  private final Map<String, List<String>> params;

  public RequestParams(Map<String, List<String>> params) {
    this.params = params;
  }

  public Map<String, List<String>> getParams() {
    return params;
  }
}
