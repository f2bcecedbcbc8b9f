package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import java.util.Collections;
import java.util.Map;

/**
 * The item a fetch is for: none (the crawl's root) or a candidate emitted before, with its
 * metadata.
 */
public final class FetchInput {

  private final String id;
  private final Map<String, Object> metadata;

  public FetchInput(String id, Map<String, Object> metadata) {
    this.id = id;
    // A null metadata map is replaced by an empty one, so getMetadata never returns null.
    this.metadata = metadata == null ? Collections.emptyMap() : metadata;
  }

  /**
   * A null id marks a fetch for the crawl's root rather than for an emitted candidate.
   */
  public boolean hasId() {
    return id != null;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "FetchInput{id=" + id + ", metadata=" + metadata + "}";
  }
}
