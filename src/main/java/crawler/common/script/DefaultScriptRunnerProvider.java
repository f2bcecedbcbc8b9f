package crawler.common.script;

import javax.inject.Provider;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Gives a script runner over the JavaScript engine on the class path.
 */
public class DefaultScriptRunnerProvider implements Provider<ScriptRunner> {

  @Override
  public ScriptRunner get() {
    // Each call builds a new engine, so runners from separate calls share no script state.
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
    if (null == engine) {
      throw new IllegalStateException("No JavaScript engine on the class path");
    }
    return new ScriptRunner(engine);
  }
}
