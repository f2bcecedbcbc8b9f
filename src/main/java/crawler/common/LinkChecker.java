package crawler.common;

import crawler.common.util.Utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells which links a crawl may take: those inside the tree of its start links, matching an
 * include pattern or extension when there are any, and matching no exclude pattern or extension.
 */
public class LinkChecker {

  private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

  private final boolean diagnosticMode;
  private final Map<String, Boolean> cache;
  private final List<String> includeRegexes = new ArrayList<>();
  private final List<String> excludeRegexes = new ArrayList<>();
  private final List<String> includeExtRegexes = new ArrayList<>();
  private final List<String> excludeExtRegexes = new ArrayList<>();
  private final List<String> treeRegexes = new ArrayList<>();
  private List<Pattern> include;
  private List<Pattern> exclude;
  private List<Pattern> includeExt;
  private List<Pattern> excludeExt;
  private List<Pattern> tree;

  public LinkChecker(int cacheSize, boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
    // Access order plus removeEldestEntry keeps at most cacheSize verdicts and evicts the least
    // recently checked link. Access is synchronized because even a get reorders an access-ordered
    // map.
    this.cache = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
        return size() > cacheSize;
      }
    });
  }

  /**
   * Patterns of paths that end in one of the extensions (given with or without the dot), in any
   * case.
   */
  public String[] makeExtRegexes(String[] extensions, boolean include) {
    List<String> regexes = new ArrayList<>();
    for (String ext : extensions) {
      String e = ext.trim();
      if (!e.isEmpty()) {
        // For example ".PDF" and "pdf" both give a pattern that matches "/a/b.pdf" and "/A/B.Pdf".
        regexes.add("(?i).*\\." + Pattern.quote(e.startsWith(".") ? e.substring(1) : e) + "$");
      }
    }
    return regexes.toArray(new String[0]);
  }

  /**
   * Added patterns take effect only after the next compile(); until then the old patterns and
   * cached verdicts stay in use.
   */
  public void addIncludeRegexes(String[] regexes) {
    includeRegexes.addAll(List.of(regexes));
  }

  public void addExcludeRegexes(String[] regexes) {
    excludeRegexes.addAll(List.of(regexes));
  }

  public void addIncludeExtRegexes(String[] regexes) {
    includeExtRegexes.addAll(List.of(regexes));
  }

  public void addExcludeExtRegexes(String[] regexes) {
    excludeExtRegexes.addAll(List.of(regexes));
  }

  public void addTreeRegexes(String[] regexes) {
    treeRegexes.addAll(List.of(regexes));
  }

  /**
   * Patterns of the links under each start link: for a path (or file: URI) the paths below it, for
   * a URL the ones with the same scheme and host, and with host-and-path the same path prefix
   * (then the scheme is not compared). Subdomains of the host are allowed when asked; host prefixes
   * such as "www." are optional. Only start links whose scheme is legal ("*" for any) count. A
   * start link that is no URI leads to the links that begin with it.
   */
  public static String[] makeTreeRegexes(String[] startLinks, String[] schemes, String[] ignoredHostPrefixes,
      boolean allowSubdomains, boolean useHostAndPath) throws URISyntaxException {
    List<String> regexes = new ArrayList<>();
    if (null == startLinks) {
      return new String[0];
    }
    for (String startLink : startLinks) {
      URI uri;
      try {
        uri = new URI(startLink.trim());
      } catch (URISyntaxException e) {
        // a start link that is no URI (such as the root of a repository's ids) leads to the links
        // that begin with it
        regexes.add("^" + Pattern.quote(startLink.trim()) + ".*$");
        continue;
      }
      String scheme = uri.getScheme();
      if (null == scheme || "file".equals(scheme)) {
        // A start link without a scheme is a local path made absolute. From /srv, "docs" gives a
        // pattern matching /srv/docs, file:/srv/docs/a.txt and files below, but not /srv/docs2.
        String path = null == scheme ? new File(startLink.trim()).getAbsolutePath() : new File(uri).getAbsolutePath();
        regexes.add("^(file:)?" + Pattern.quote(path) + "(" + Pattern.quote(File.separator) + ".*)?$");
        continue;
      }
      // A URL start link without a host, or whose scheme is not allowed, adds no pattern.
      if (!isLegalScheme(scheme, schemes) || null == uri.getHost()) {
        continue;
      }
      String host = uri.getHost();
      String prefixes = "";
      if (null != ignoredHostPrefixes) {
        for (String prefix : ignoredHostPrefixes) {
          if (host.startsWith(prefix)) {
            host = host.substring(prefix.length());
          }
          prefixes += (prefixes.isEmpty() ? "" : "|") + Pattern.quote(prefix);
        }
      }
      // With subdomains allowed, any labels may precede the host in place of the optional
      // prefixes. A port is always allowed.
      String hostRegex = (allowSubdomains ? "([^/]*\\.)?" : prefixes.isEmpty() ? "" : "(" + prefixes + ")?")
          + Pattern.quote(host) + "(:\\d+)?";
      String path = null == uri.getRawPath() ? "" : uri.getRawPath();
      String schemeRegex = useHostAndPath ? "[a-zA-Z][a-zA-Z0-9+.-]*" : Pattern.quote(scheme);
      regexes.add("^" + schemeRegex + "://" + hostRegex + (useHostAndPath ? Pattern.quote(path) + ".*" : "([/?#].*)?") + "$");
    }
    return regexes.toArray(new String[0]);
  }

  private static boolean isLegalScheme(String scheme, String[] schemes) {
    if (null == schemes) {
      return true;
    }
    for (String s : schemes) {
      // Scheme names compare without case; a null list allows every scheme.
      if ("*".equals(s) || s.equalsIgnoreCase(scheme)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void compile() {
    include = compile(includeRegexes);
    exclude = compile(excludeRegexes);
    includeExt = compile(includeExtRegexes);
    excludeExt = compile(excludeExtRegexes);
    tree = compile(treeRegexes);
    // Verdicts from the old patterns are dropped with them.
    cache.clear();
  }

  private static List<Pattern> compile(List<String> regexes) {
    List<Pattern> patterns = new ArrayList<>();
    for (String regex : regexes) {
      patterns.add(Pattern.compile(regex));
    }
    return patterns;
  }

  public boolean isLegalLink(String link) {
    // Patterns are compiled on first use; tree is null only before the first compile().
    if (null == tree) {
      compile();
    }
    // Each link is checked once until evicted or cleared, so a diagnostic message for it is logged
    // only once.
    return cache.computeIfAbsent(link, this::check);
  }

  private boolean check(String link) {
    String reason = null;
    // Empty tree, include or included-extension lists allow everything. The checks run in this
    // order, and only the first failing reason is logged.
    if (!tree.isEmpty() && !anyMatch(tree, link)) {
      reason = "outside the tree of the start links";
    } else if (anyMatch(exclude, link)) {
      reason = "matches an exclude pattern";
    } else if (!include.isEmpty() && !anyMatch(include, link)) {
      reason = "matches no include pattern";
    } else if (anyMatch(excludeExt, link)) {
      reason = "has an excluded extension";
    } else if (!includeExt.isEmpty() && !anyMatch(includeExt, link)) {
      reason = "has no included extension";
    }
    if (diagnosticMode && null != reason) {
      LOG.info("Illegal link [ {} ]: {}", link, reason);
    }
    return null == reason;
  }

  private static boolean anyMatch(List<Pattern> patterns, String link) {
    for (Pattern p : patterns) {
      if (p.matcher(link).matches()) {
        return true;
      }
    }
    return false;
  }

  public void clearCaches() {
    cache.clear();
  }

  @Override
  public String toString() {
    return "tree=" + treeRegexes + Utils.NEWLINE + "include=" + includeRegexes + Utils.NEWLINE + "exclude=" + excludeRegexes
        + Utils.NEWLINE + "includeExtensions=" + includeExtRegexes + Utils.NEWLINE + "excludeExtensions="
        + excludeExtRegexes;
  }
}
