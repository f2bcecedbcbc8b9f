package crawler.common.script;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Runs the JavaScript that crawl settings hold (link rewriting, refresh rules) with named values.
 */
public class ScriptRunner {

  private final ScriptEngine engine;

  public ScriptRunner(ScriptEngine engine) {
    this.engine = engine;
  }

  /**
   * The value of the script's last expression.
   */
  public synchronized Object run(String script, Map<String, Object> values) throws ScriptException {
    // Fresh bindings per call keep one script's values out of the next. The method is synchronized
    // because one engine serves all callers.
    Bindings bindings = engine.createBindings();
    bindings.putAll(values);
    return engine.eval(script, bindings);
  }
}
