package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;

/**
 * Creates the file system that a configuration names.
 */
public class FSFactory {

  public static final String CLASS_PROP = "class";

  private FSFactory() {
  }

  /**
   * The file system whose class and settings are the map property of the view under the key.
   */
  public static FS getFS(CrawlConfig.View<?> config, String key) throws ComponentInitException {
    // This sub-view is not bound to a class, because the class is only known once the name read
    // here is loaded.
    String className = config.subView(key, null).getString(CLASS_PROP);
    if (null == className) {
      throw new ComponentInitException("No file system class configured under '" + key + "'");
    }
    FS fs = create(className, config.getFullConfig());
    // Created against the full configuration, then initialised with the sub-view bound to its own
    // class.
    fs.init(config.subView(key, fs.getClass()));
    return fs;
  }

  /**
   * A file system of the class, set up from the view when one is given.
   */
  public static FS getFS(String className, CrawlConfig.View<?> config) throws ComponentInitException {
    // Without a view the class needs an accessible no-argument constructor, and init is never
    // called.
    FS fs = create(className, null == config ? null : config.getFullConfig());
    if (null != config) {
      fs.init(config);
    }
    return fs;
  }

  private static FS create(String className, CrawlConfig config) throws ComponentInitException {
    try {
      // The context class loader finds classes that only it can see, and the class is initialised
      // on loading.
      Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      Object fs = null == config ? clazz.getDeclaredConstructor().newInstance() : config.newInstance(clazz);
      return (FS) fs;
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new ComponentInitException("Failed to create the file system " + className, e);
    }
  }
}
