package crawler.common;

import crawler.common.script.ScriptRunner;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites links with a script: the script sees the link as "link" and its value is the new link.
 */
public class LinkRewriter {

  private static final Logger LOG = LoggerFactory.getLogger(LinkRewriter.class);

  private final String script;
  private final boolean diagnosticMode;
  private final ScriptRunner runner;

  public LinkRewriter(String script, boolean diagnosticMode, ScriptRunner runner) {
    this.script = script;
    this.diagnosticMode = diagnosticMode;
    this.runner = runner;
  }

  /**
   * The rewritten link; the link itself when the script fails or gives nothing.
   */
  public String rewrite(String link) {
    try {
      Object result = runner.run(script, Collections.singletonMap("link", link));
      // A null result keeps the link; any other value becomes its toString().
      String rewritten = null == result ? link : result.toString();
      if (diagnosticMode) {
        LOG.info("Rewrote [ {} ] to [ {} ]", link, rewritten);
      }
      return rewritten;
    } catch (Exception e) {
      // Any exception from the script is logged and the link is kept unchanged.
      LOG.warn("Link rewrite script failed for " + link, e);
      return link;
    }
  }
}
