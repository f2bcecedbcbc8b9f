package crawler.common.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Cuts a page down to what is to be indexed: under each filtering root (the body when none is
 * given), only the elements that an include selector matches are kept, when there are include
 * selectors, and the elements that an exclude selector matches are removed.
 */
public class JsoupFilter {

  private final List<String> included = new ArrayList<>();
  private final List<String> excluded = new ArrayList<>();
  private String[] rootTags;

  public void addIncludedFilters(String[] selectors) {
    included.addAll(Arrays.asList(selectors));
  }

  public void addIncludedTagIDs(String[] ids) {
    Arrays.stream(ids).map(JsoupUtil::makeIDAttr).forEach(included::add);
  }

  public void addIncludedTagClasses(String[] classes) {
    Arrays.stream(classes).map(JsoupUtil::makeClassAttr).forEach(included::add);
  }

  public void addIncludedTags(String[] tags) {
    Arrays.stream(tags).map(JsoupUtil::makeTag).forEach(included::add);
  }

  public void addExcludedFilters(String[] selectors) {
    excluded.addAll(Arrays.asList(selectors));
  }

  public void addExcludedTagIDs(String[] ids) {
    Arrays.stream(ids).map(JsoupUtil::makeIDAttr).forEach(excluded::add);
  }

  public void addExcludedTagClasses(String[] classes) {
    Arrays.stream(classes).map(JsoupUtil::makeClassAttr).forEach(excluded::add);
  }

  public void addExcludedTags(String[] tags) {
    Arrays.stream(tags).map(JsoupUtil::makeTag).forEach(excluded::add);
  }

  public void setFilteringRootTags(String[] rootTags) {
    this.rootTags = rootTags;
  }

  /**
   * Includes are applied before excludes, so an excluded element inside a kept one is still
   * removed.
   */
  public void filter(Document doc) {
    // With no root tags the body is the only root; otherwise every element matching any root tag
    // is filtered.
    Elements roots = rootTags == null || rootTags.length == 0 ? new Elements(doc.body())
        : doc.select(String.join(",", rootTags));
    for (Element root : roots) {
      if (!included.isEmpty()) {
        Elements kept = root.select(String.join(",", included));
        // A match nested in another match is dropped; appending it separately would move it out of
        // its kept ancestor.
        kept.removeIf(e -> e.parents().stream().anyMatch(kept::contains));
        // The kept elements are re-attached as the root's only children, in selector match order.
        root.empty();
        kept.forEach(root::appendChild);
      }
      if (!excluded.isEmpty()) {
        root.select(String.join(",", excluded)).remove();
      }
    }
  }
}
