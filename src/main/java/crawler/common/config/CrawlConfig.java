/*
 * Holds what one crawl is set up with: component classes loaded by name into Keys, a property map
 * per Key, and collaborators the caller wires in. Properties are read through View objects. A View
 * resolves a name first from the key's own map, then from a schema default under a prefix chosen
 * per key, then from a Property-annotated constant of the component class. newComponent creates
 * components, through the injector when one is set. validateAllConfig creates each component and
 * gathers all of their complaints into one exception.
 */
package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.config.annotations.Property;
import crawler.common.container.impl.FSCrawlerContainer;
import crawler.common.filesystem.FSFactory;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.splitter.Splitter;
import crawler.control.CrawlController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of one crawl: the classes of its components (controller, crawl database store,
 * fetcher, emitters), the properties of each under its key, global properties, and the objects
 * that the crawl is wired with. A property that is not set takes its default from the data source
 * type's schema (global properties by name, fetcher properties under "f.", file system properties
 * under "f.fs.") or else from the {@link Property} constant of the component's class.
 */
public class CrawlConfig {

  /**
   * Schema names of fetcher properties carry this prefix; global and controller properties carry
   * none (see view).
   */
  public static final String FETCHER_SCHEMA_PREFIX = "f.";
  /**
   * Equals FETCHER_SCHEMA_PREFIX plus "fs.", which is exactly what subView yields for a map
   * property named "fs" of the fetcher view: "f." + "fs" + "." = "f.fs.".
   */
  public static final String FS_SCHEMA_PREFIX = "f.fs.";

  /**
   * Names a group of properties: the global ones or those of one component.
   */
  public static class Key {

    /**
     * Used as the label in error maps; emitter keys are named by their position.
     */
    private final String name;
    /**
     * Null until a CrawlConfig setter or getPropertiesMap fills it in; while it is null,
     * newComponent throws and propertyDefault finds nothing.
     */
    private Class<?> componentClass;

    /**
     * Key does not override equals or hashCode, so the properties map tells keys apart by
     * identity, not by name.
     */
    Key(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Class<?> getComponentClass() {
      return componentClass;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private final String id;
  private final ObjectType schema;
  /**
   * These four fixed keys are compared by identity in view to choose a schema prefix.
   */
  private final Key globalKey = new Key("global");
  private final Key controllerKey = new Key("controller");
  private final Key crawlDBStoreKey = new Key("crawldb");
  private final Key fetcherKey = new Key("fetcher");
  private final List<Key> emitterKeys = new ArrayList<>();
  /**
   * One map per key, created on first touch by values.
   */
  private final Map<Key, Map<String, Object>> properties = new HashMap<>();

  private String collectionId;
  private String parserId;
  private String pipelineId;
  private String connectorType;
  private FSCrawlerContainer container;
  private Injector injector;
  private Splitter splitter;
  private PipelineProcessor pipelineProcessor;
  private CrawlController controller;
  private LinkChecker linkChecker;
  private LinkRewriter linkRewriter;
  private RefreshPolicy refreshPolicy;
  private Checkpoint checkpoint;
  /**
   * volatile, so a state written by one thread is seen by other threads without locking.
   */
  private volatile JobStatus.State crawlState;

  public CrawlConfig(String id, ObjectType schema) {
    this.id = id;
    this.schema = schema;
  }

  public String getID() {
    return id;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public String getParserId() {
    return parserId;
  }

  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  public String getPipelineId() {
    return pipelineId;
  }

  public void setPipelineId(String pipelineId) {
    this.pipelineId = pipelineId;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public void setConnectorType(String connectorType) {
    this.connectorType = connectorType;
  }

  public FSCrawlerContainer getContainer() {
    return container;
  }

  public void setContainer(FSCrawlerContainer container) {
    this.container = container;
  }

  /**
   * A class name that cannot be loaded throws and leaves the previously loaded class on the key.
   */
  public void setCrawlController(String className) throws ComponentInitException {
    controllerKey.componentClass = load(className);
  }

  public void setCrawlDBStore(String className) throws ComponentInitException {
    crawlDBStoreKey.componentClass = load(className);
  }

  public void setFetcher(String className) throws ComponentInitException {
    fetcherKey.componentClass = load(className);
  }

  public void setEmitters(String... classNames) throws ComponentInitException {
    // Replaces the list rather than appending to it; maps stored under the old keys remain in
    // properties but are no longer reached through getEmitterConfigKeys.
    emitterKeys.clear();
    for (int i = 0; i < classNames.length; i++) {
      // Named by position: the second class name gives "emitter.1".
      Key key = new Key("emitter." + i);
      // If a later class name fails to load, the list keeps only the emitters loaded before it.
      key.componentClass = load(classNames[i]);
      emitterKeys.add(key);
    }
  }

  private static Class<?> load(String className) throws ComponentInitException {
    try {
      // Loads through the thread's context class loader and initializes the class, so its static
      // initializers run here.
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new ComponentInitException("Unknown component class " + className, e);
    }
  }

  public Key getGlobalConfigKey() {
    return globalKey;
  }

  public Key getCrawlControllerConfigKey() {
    return controllerKey;
  }

  public Key getCrawlDBStoreConfigKey() {
    return crawlDBStoreKey;
  }

  public Key getFetcherConfigKey() {
    return fetcherKey;
  }

  public List<Key> getEmitterConfigKeys() {
    return emitterKeys;
  }

  private Map<String, Object> values(Key key) {
    // A key seen for the first time gets an empty map that stays stored, so even a read through
    // view leaves an entry behind.
    return properties.computeIfAbsent(key, k -> new HashMap<>());
  }

  public void set(Key key, String name, Object value) {
    // A null value removes the property instead of storing null, so later reads fall back to the
    // schema and annotation defaults.
    if (null == value) {
      values(key).remove(name);
    } else {
      values(key).put(name, value);
    }
  }

  /**
   * Stores a shallow copy: later changes to the caller's map are not seen, but nested values are
   * shared.
   */
  public void setMap(Key key, String name, Map<String, Object> map) {
    set(key, name, new HashMap<>(map));
  }

  /**
   * Goes through view, so an unset property can still be filled from the schema or an annotation
   * before defaultValue applies.
   */
  public int getInteger(Key key, String name, int defaultValue) {
    return view(key).getInteger(name, defaultValue);
  }

  public void setGlobalString(String name, String value) {
    set(globalKey, name, value);
  }

  public String[] getGlobalStringArray(String name, String[] defaultValue) {
    return global().getGlobalStringArray(name, defaultValue);
  }

  public Integer getGlobalInteger(String name) {
    return global().getGlobalInteger(name);
  }

  public int getGlobalInteger(String name, int defaultValue) {
    // Passes null to the view and applies the primitive default only afterwards, so the unboxing
    // in the return never sees null.
    Integer value = global().getInteger(name, null);
    return null == value ? defaultValue : value;
  }

  public boolean getGlobalBoolean(String name, boolean defaultValue) {
    return global().getGlobalBoolean(name, defaultValue);
  }

  private View<Object> global() {
    return view(globalKey);
  }

  /**
   * The properties of the key, with their defaults.
   */
  public <T> View<T> view(Key key) {
    // Global and controller names are looked up in the schema as they are, and fetcher names under
    // "f.". The crawl DB store and emitters get a null prefix, which makes View.get skip the
    // schema entirely.
    String prefix = key == globalKey || key == controllerKey ? ""
        : key == fetcherKey ? FETCHER_SCHEMA_PREFIX : null;
    // The view wraps the key's live map, so writes through getValues change this config.
    return new View<>(this, values(key), prefix, key.componentClass);
  }

  /**
   * Creates the component that the key names, through the injector when there is one.
   */
  @SuppressWarnings("unchecked")
  public <T> T newComponent(Key key) throws ComponentInitException {
    // Checked first so that an unset class produces a message naming the key instead of a
    // reflection failure.
    if (null == key.componentClass) {
      throw new ComponentInitException("No class configured for " + key);
    }
    return (T) newInstance(key.componentClass);
  }

  public Object newInstance(Class<?> clazz) throws ComponentInitException {
    try {
      // Without an injector the class needs an accessible no-argument constructor.
      return null != injector ? injector.getInstance(clazz) : clazz.getDeclaredConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      throw new ComponentInitException("Failed to create " + clazz.getName(), e);
    }
  }

  /**
   * The properties of each component, by its key; a map property that names its class (such as a
   * fetcher's file system) under a key of its own.
   */
  public Map<Key, Map> getPropertiesMap() {
    // The linked map keeps the order controller, crawl DB store, fetcher, emitters, and puts each
    // sub-key right after its parent.
    Map<Key, Map> map = new LinkedHashMap<>();
    for (Key key : componentKeys()) {
      map.put(key, values(key));
      for (Map.Entry<String, Object> entry : values(key).entrySet()) {
        // Only a map property whose FSFactory.CLASS_PROP entry is a String qualifies; a fetcher
        // property "fs" holding such a map yields a key named "fetcher.fs".
        if (entry.getValue() instanceof Map && ((Map<?, ?>) entry.getValue()).get(FSFactory.CLASS_PROP) instanceof String) {
          Key sub = new Key(key.getName() + "." + entry.getKey());
          try {
            sub.componentClass = load((String) ((Map<?, ?>) entry.getValue()).get(FSFactory.CLASS_PROP));
          } catch (ComponentInitException e) {
            // An unloadable class name only drops that sub-key; the parent's map still holds the
            // property.
            continue;
          }
          // The sub-key's map is the same object stored in the parent's map, not a copy.
          map.put(sub, (Map) entry.getValue());
        }
      }
    }
    return map;
  }

  /**
   * The global key is left out because it names no component.
   */
  private List<Key> componentKeys() {
    List<Key> keys = new ArrayList<>();
    keys.add(controllerKey);
    keys.add(crawlDBStoreKey);
    keys.add(fetcherKey);
    keys.addAll(emitterKeys);
    return keys;
  }

  /**
   * Lets each component check its properties; all their complaints are reported together.
   */
  public void validateAllConfig() throws CrawlConfigException {
    Map<String, String> errors = new LinkedHashMap<>();
    for (Key key : componentKeys()) {
      try {
        // Each component is created anew just for this check, through newComponent and so through
        // the injector if there is one.
        Object component = newComponent(key);
        // validateConfig is looked up as a public method taking a View; a component without one
        // ends in NoSuchMethodException, which the last catch records.
        component.getClass().getMethod("validateConfig", View.class).invoke(component, view(key));
      } catch (ComponentInitException e) {
        errors.put(key.getName(), e.getMessage());
      } catch (java.lang.reflect.InvocationTargetException e) {
        // Entries from a CrawlConfigException are merged into one map, so the same property name
        // reported by two components keeps only the later message.
        if (e.getCause() instanceof CrawlConfigException) {
          errors.putAll(((CrawlConfigException) e.getCause()).getPropertyToMessageMap());
        } else {
          // Any other failure inside validateConfig is recorded under the key's name as the
          // cause's string form.
          errors.put(key.getName(), String.valueOf(e.getCause()));
        }
      } catch (ReflectiveOperationException e) {
        errors.put(key.getName(), e.toString());
      }
    }
    // Thrown only after every component has been tried, so a single report lists every problem.
    if (!errors.isEmpty()) {
      throw new CrawlConfigException(errors);
    }
  }

  public Crawler buildCrawler() throws ComponentInitException {
    return new Crawler(this);
  }

  public Injector getInjector() {
    return injector;
  }

  public void setInjector(Injector injector) {
    this.injector = injector;
  }

  public boolean hasSplitter() {
    return null != splitter;
  }

  public Splitter getSplitter() {
    return splitter;
  }

  public void setSplitter(Splitter splitter) {
    this.splitter = splitter;
  }

  public PipelineProcessor getPipelineProcessor() {
    return pipelineProcessor;
  }

  public void setPipelineProcessor(PipelineProcessor pipelineProcessor) {
    this.pipelineProcessor = pipelineProcessor;
  }

  public CrawlController getController() {
    return controller;
  }

  public void setController(CrawlController controller) {
    this.controller = controller;
  }

  public LinkChecker getLinkChecker() {
    return linkChecker;
  }

  public void setLinkChecker(LinkChecker linkChecker) {
    this.linkChecker = linkChecker;
  }

  public LinkRewriter getLinkRewriter() {
    return linkRewriter;
  }

  public void setLinkRewriter(LinkRewriter linkRewriter) {
    this.linkRewriter = linkRewriter;
  }

  public RefreshPolicy getRefreshPolicy() {
    return refreshPolicy;
  }

  public void setRefreshPolicy(RefreshPolicy refreshPolicy) {
    this.refreshPolicy = refreshPolicy;
  }

  public Checkpoint getCheckpoint() {
    return checkpoint;
  }

  public void setCheckpoint(Checkpoint checkpoint) {
    this.checkpoint = checkpoint;
  }

  /**
   * The state to carry to the next crawl: the last checkpoint's values.
   */
  public Map<String, Object> getCheckpointParams() {
    // Returns a fresh copy each time, so callers may change it without touching the checkpoint;
    // with no checkpoint set it is an empty map.
    return null == checkpoint ? new HashMap<>() : new HashMap<>(checkpoint.getParams());
  }

  public JobStatus.State getCrawlState() {
    return crawlState;
  }

  public void setCrawlState(JobStatus.State crawlState) {
    this.crawlState = crawlState;
  }

  /**
   * The properties of one key (or one map property), with their defaults, and the global
   * properties.
   */
  public static class View<T> {

    private final CrawlConfig full;
    private final Map<String, Object> values;
    /**
     * Null means the schema is never consulted; an empty string means schema names equal the
     * property names.
     */
    private final String schemaPrefix;
    /**
     * Supplies last-resort defaults through its Property constants; when null there are none.
     */
    private final Class<?> componentClass;

    public View(CrawlConfig full, Map<String, Object> values, String schemaPrefix, Class<?> componentClass) {
      this.full = full;
      this.values = values;
      this.schemaPrefix = schemaPrefix;
      this.componentClass = componentClass;
    }

    public CrawlConfig getFullConfig() {
      return full;
    }

    public String getID() {
      return full.getID();
    }

    public Map<String, Object> getValues() {
      return values;
    }

    /**
     * The view of a map property of this one, such as a fetcher's file system settings.
     */
    @SuppressWarnings("unchecked")
    public <U> View<U> subView(String name, Class<?> subComponentClass) {
      // Reading through get lets a default map serve as well. Any value other than a Map yields a
      // fresh empty map, and writes to that map are not kept in this config.
      Object map = get(name);
      // A view with no prefix passes none on, so its sub-views skip the schema as well.
      String prefix = null == schemaPrefix ? null : schemaPrefix + name + ".";
      return new View<>(full, map instanceof Map ? (Map<String, Object>) map : new HashMap<>(), prefix,
          subComponentClass);
    }

    /**
     * The number of fetch threads of the crawl.
     */
    public int getThreadCount() {
      // Always read from the global properties, whichever view calls it; 1 when neither set nor
      // given a schema default.
      return full.getGlobalInteger("fetchThreads", 1);
    }

    public boolean hasProperty(String name) {
      // Also true when only a schema or annotation default exists, because get falls back to
      // defaults.
      return null != get(name);
    }

    public Object get(String name) {
      // A stored value always wins over any default.
      Object value = values.get(name);
      if (null != value) {
        return value;
      }
      if (null != schemaPrefix && null != full.schema) {
        // The schema key is the prefix plus the name: in the fetcher view, name "depth" looks up
        // "f.depth".
        AnyType<?> type = full.schema.getProperties().get(schemaPrefix + name);
        if (null != type && null != type.getDefaultValue()) {
          return type.getDefaultValue();
        }
      }
      // Last resort; null when the component class is null or declares no matching constant.
      return propertyDefault(componentClass, name);
    }

    public String getString(String name) {
      return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
      Object value = get(name);
      return null == value ? defaultValue : String.valueOf(value);
    }

    public Integer getInteger(String name) {
      return getInteger(name, null);
    }

    public Integer getInteger(String name, Integer defaultValue) {
      Object value = get(name);
      if (null == value) {
        return defaultValue;
      }
      // Numbers are narrowed with intValue, so a long beyond the int range wraps. Strings are
      // trimmed and parsed, so " 42 " gives 42, while a non-numeric string throws
      // NumberFormatException.
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
    }

    public Long getLong(String name, Long defaultValue) {
      Object value = get(name);
      if (null == value) {
        return defaultValue;
      }
      // Same rules as getInteger, but without narrowing.
      return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }

    public Boolean getBoolean(String name) {
      return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
      Object value = get(name);
      if (null == value) {
        return defaultValue;
      }
      // Strings are trimmed and compared with "true" ignoring case, so "TRUE" gives true and "yes"
      // gives false.
      return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value).trim());
    }

    public String[] getStringArray(String name) {
      // Null when neither the property nor any default exists.
      return toStringArray(get(name));
    }

    public Object getGlobal(String name) {
      // The global view uses an empty prefix and no component class, so global names get schema
      // defaults but never annotation defaults.
      return full.global().get(name);
    }

    public Boolean getGlobalBoolean(String name) {
      return full.global().getBoolean(name);
    }

    public Boolean getGlobalBoolean(String name, Boolean defaultValue) {
      return full.global().getBoolean(name, defaultValue);
    }

    public Integer getGlobalInteger(String name) {
      return full.global().getInteger(name);
    }

    public String getGlobalString(String name) {
      return full.global().getString(name);
    }

    public String getGlobalString(String name, String defaultValue) {
      return full.global().getString(name, defaultValue);
    }

    public String[] getGlobalStringArray(String name) {
      return full.global().getStringArray(name);
    }

    public String[] getGlobalStringArray(String name, String[] defaultValue) {
      // Only an absent value falls back to defaultValue; a stored empty array is returned as it
      // is.
      String[] value = full.global().getStringArray(name);
      return null == value ? defaultValue : value;
    }

    public void setGlobalStringArray(String name, String[] value) {
      // Writes to the global properties, whichever key this view belongs to; a null value removes
      // the property.
      full.set(full.globalKey, name, value);
    }

    public void setGlobal(String name, Object value) {
      full.set(full.globalKey, name, value);
    }

    public Map<Key, Map> getPropertiesMap() {
      return full.getPropertiesMap();
    }

    public boolean hasLinkChecker() {
      // Reads the config's field on each call, so a link checker set after the view was created is
      // still seen.
      return null != full.linkChecker;
    }

    public LinkChecker getLinkChecker() {
      return full.linkChecker;
    }

    public boolean hasSplitter() {
      return full.hasSplitter();
    }

    public Splitter getSplitter() {
      return full.splitter;
    }

    public PipelineProcessor getPipelineProcessor() {
      return full.pipelineProcessor;
    }

    private static String[] toStringArray(Object value) {
      if (null == value) {
        return null;
      }
      if (value instanceof String[]) {
        // The stored array itself is returned, not a copy, so changing it changes the stored
        // value.
        return (String[]) value;
      }
      List<String> strings = new ArrayList<>();
      if (value instanceof Collection) {
        ((Collection<?>) value).forEach(v -> strings.add(String.valueOf(v)));
      } else if (value instanceof Object[]) {
        for (Object v : (Object[]) value) {
          strings.add(String.valueOf(v));
        }
      } else {
        // Any other single value becomes a one-element array; a comma-separated string is not
        // split here, unlike annotation defaults in parse.
        strings.add(String.valueOf(value));
      }
      return strings.toArray(new String[0]);
    }

    /**
     * The default of the {@link Property} constant of the class (or a superclass) that names the
     * property.
     */
    private static Object propertyDefault(Class<?> clazz, String name) {
      // Walks up from the class through its superclasses, stopping at Object; the first match
      // found, starting with the class itself, wins.
      for (Class<?> c = clazz; null != c && c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          Property property = field.getAnnotation(Property.class);
          // Counts only static fields annotated with Property that have a non-empty default; the
          // field's value, not its name, must equal the property name.
          if (null == property || !Modifier.isStatic(field.getModifiers()) || property.defaultValue().isEmpty()) {
            continue;
          }
          try {
            // Lets private constants be read; field.get(null) works because the field is static.
            field.setAccessible(true);
            if (name.equals(field.get(null))) {
              return parse(property);
            }
          } catch (IllegalAccessException e) {
            // An access failure becomes an unchecked exception rather than being skipped.
            throw new IllegalStateException(e);
          }
        }
      }
      return null;
    }

    private static Object parse(Property property) {
      String value = property.defaultValue();
      switch (property.type()) {
        case BOOLEAN:
          return Boolean.valueOf(value);
        case INTEGER:
          // A non-numeric INTEGER or LONG default throws NumberFormatException at lookup time, not
          // at load time.
          return Integer.valueOf(value);
        case LONG:
          return Long.valueOf(value);
        case STRING_ARRAY:
          // Split on commas without trimming, so "a, b" yields "a" and " b".
          return value.split(",");
        default:
          // Any other type comes back as the raw string.
          return value;
      }
    }
  }
}
