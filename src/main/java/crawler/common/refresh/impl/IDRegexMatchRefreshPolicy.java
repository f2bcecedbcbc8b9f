/*
 * Picks items whose id fully matches one of the regular expressions compiled in the constructor.
 * The patterns are tried in the given order.
 */
package crawler.common.refresh.impl;

import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Refreshes the items whose whole id matches one of the patterns.
 */
public class IDRegexMatchRefreshPolicy implements RefreshPolicy {

  private final List<Pattern> patterns = new ArrayList<>();

  public IDRegexMatchRefreshPolicy(String[] regexes) {
    for (String regex : regexes) {
      // An invalid expression throws PatternSyntaxException here, so the policy cannot be built.
      patterns.add(Pattern.compile(regex));
    }
  }

  @Override
  public boolean shouldRefresh(CrawlItem item) {
    for (Pattern p : patterns) {
      // matches() needs the whole id to match: the pattern "abc" does not pick "abc/1", but
      // "abc.*" does.
      if (p.matcher(item.getID()).matches()) {
        return true;
      }
    }
    return false;
  }
}
