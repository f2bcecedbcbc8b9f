package com.ixsadex.apollo.links;

import com.google.inject.Singleton;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the links from each resource to the ones it depends on or relates to.
 */
@Singleton
public class LinkManager {

  private final Map<FusionResource, List<Link>> links = new HashMap<>();

  public synchronized void replaceLinks(FusionResource subject, List<Link> newLinks) {
    links.put(subject, new ArrayList<>(newLinks));
  }

  public synchronized List<Link> getLinks(FusionResource subject) {
    return Collections.unmodifiableList(links.getOrDefault(subject, Collections.emptyList()));
  }

  /**
   * Removes the resource's links and returns how many there were.
   */
  public synchronized int unlink(FusionResource subject) {
    List<Link> removed = links.remove(subject);
    return removed == null ? 0 : removed.size();
  }
}
