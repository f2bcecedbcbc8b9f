package stubs.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.DeleteItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.ErrorItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.RetryPolicy;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.SkipItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.schema.ValidationError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stands in for the platform program that loads connector plug-ins (not part of this program), as
 * a short example of its part: it loads a plug-in through its provider, binds a map of properties
 * to its configuration interface ({@link ConfigBinder}), runs its validator, and crawls with one of
 * its fetchers: start, fetch of the root (an input without id) and of every candidate emitted
 * (transient ones each time they are emitted, others once per id), then stop, collecting all that
 * is emitted, also from other threads.
 *
 * <p>Run: {@code PluginHost <provider class> <config.json> [validate|validate-run|crawl] [fetcher]},
 * the file holding the data source's {@code id} and {@code properties}.
 */
public class PluginHost {

  private final ConnectorPlugin plugin;
  private final ConnectorConfig<?> config;

  public PluginHost(String providerClass, Map<String, ?> config) throws ReflectiveOperationException {
    ConnectorPluginProvider provider = (ConnectorPluginProvider) Class.forName(providerClass)
        .getDeclaredConstructor().newInstance();
    this.plugin = provider.get();
    this.config = ConfigBinder.bind(plugin.getConfigClass(), config);
  }

  /**
   * The validator's errors, connecting to the source when run is true.
   */
  public List<ValidationError> validate(boolean run) {
    ConnectorPlugin.Component<? extends ValidationComponent> validator = plugin.getValidator();
    return injector(validator).getInstance(validator.getType()).validateConfig(() -> run).getErrors();
  }

  /**
   * What the named fetcher emits in one job.
   */
  public List<Emitted> crawl(String fetcherName) {
    ConnectorPlugin.Component<? extends ContentFetcher> component = plugin.getFetcher(fetcherName);
    ContentFetcher fetcher = injector(component).getInstance(component.getType());
    List<Emitted> emitted = new CopyOnWriteArrayList<>();
    BlockingQueue<FetchInput> inputs = new LinkedBlockingQueue<>();
    Set<String> seen = ConcurrentHashMap.newKeySet();
    Consumer<Emitted> sink = item -> {
      emitted.add(item);
      if (item.kind.equals("CANDIDATE")
          && (Boolean.TRUE.equals(item.attributes.get("transient")) || seen.add(item.id))) {
        inputs.add(new FetchInput(item.id, item.metadata));
      }
    };
    Map<String, Object> cache = new ConcurrentHashMap<>();
    fetcher.start(StartResult::new);
    try {
      for (FetchInput input = new FetchInput(null, null); input != null; input = inputs.poll()) {
        fetcher.fetch(new Context(input, sink, cache));
      }
    } finally {
      fetcher.stop(StopResult::new);
    }
    return emitted;
  }

  private Injector injector(ConnectorPlugin.Component<?> component) {
    List<Module> modules = new ArrayList<>(component.getModules());
    modules.add(new AbstractModule() {
      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      protected void configure() {
        bind((Class) plugin.getConfigClass()).toInstance(config);
        bind(ConnectorConfig.class).toInstance(config);
      }
    });
    return Guice.createInjector(modules);
  }

  /**
   * One item that a fetch emitted: its kind (CANDIDATE, DOCUMENT, CONTENT, ERROR, DELETE,
   * CHECKPOINT, SKIP, ACCESS_CONTROL, DELETE_ACCESS_CONTROL), id, fields, metadata, content, and
   * the other settings of its emitter by name.
   */
  public static final class Emitted {
    public final String kind;
    public final String id;
    public final Map<String, Object> fields = new LinkedHashMap<>();
    public final Map<String, Object> metadata = new LinkedHashMap<>();
    public final Map<String, Object> attributes = new LinkedHashMap<>();
    public byte[] content;

    Emitted(String kind, String id) {
      this.kind = kind;
      this.id = id;
    }

    @Override
    public String toString() {
      return kind + " " + id + " fields=" + fields + " metadata=" + metadata + " " + attributes
          + (content == null ? "" : " content=" + content.length + " bytes");
    }
  }

  private static final class Context implements ContentFetcher.FetchContext, CacheManager<String> {
    private final FetchInput input;
    private final Consumer<Emitted> sink;
    private final Map<String, Object> cache;

    Context(FetchInput input, Consumer<Emitted> sink, Map<String, Object> cache) {
      this.input = input;
      this.sink = sink;
      this.cache = cache;
    }

    @Override
    public FetchInput getFetchInput() {
      return input;
    }

    @Override
    public FetchResult newResult() {
      return new FetchResult();
    }

    @Override
    public CacheManager<String> cache() {
      return this;
    }

    @Override
    public <V> V get(String key, Class<V> type) {
      return type.cast(cache.get(key));
    }

    @Override
    public void put(String key, Object value) {
      cache.put(key, value);
    }

    private Item item(String kind, String id) {
      return new Item(new Emitted(kind, id), sink);
    }

    @Override
    public Candidate.Emitter newCandidate(String id) {
      return item("CANDIDATE", id);
    }

    @Override
    public Document.Emitter newDocument(String id) {
      return item("DOCUMENT", id);
    }

    @Override
    public Item newContent(String id, Supplier<InputStream> content) {
      Item item = item("CONTENT", id);
      item.content = content;
      return item;
    }

    @Override
    public Content.ContentEmitter newContent(String id, InputStream content) {
      return new StreamItem(newContent(id, () -> content));
    }

    @Override
    public ErrorItem.Emitter newError(String id) {
      return item("ERROR", id);
    }

    @Override
    public ErrorItem.Emitter newError(String id, String message) {
      return item("ERROR", id).withError(message);
    }

    @Override
    public DeleteItem.Emitter newDelete(String id) {
      return item("DELETE", id);
    }

    @Override
    public Checkpoint.Emitter newCheckpoint(String id) {
      return item("CHECKPOINT", id);
    }

    @Override
    public SkipItem.Emitter newSkip(String id) {
      return item("SKIP", id);
    }

    @Override
    public AccessControlItem.Emitter newAccessControl(String id) {
      return item("ACCESS_CONTROL", id);
    }

    @Override
    public DeleteAccessControlItem.Emitter newDeleteAccessControlItem(String id) {
      return item("DELETE_ACCESS_CONTROL", id);
    }
  }

  /**
   * The emitter of every kind: it records its settings and hands the item to the sink on emit.
   */
  private static class Item implements Candidate.Emitter, Document.Emitter, Content.Emitter, ErrorItem.Emitter,
      DeleteItem.Emitter, Checkpoint.Emitter, SkipItem.Emitter, AccessControlItem.Emitter,
      DeleteAccessControlItem.Emitter {
    private final Emitted emitted;
    private final Consumer<Emitted> sink;
    private Supplier<InputStream> content;

    Item(Emitted emitted, Consumer<Emitted> sink) {
      this.emitted = emitted;
      this.sink = sink;
    }

    private Item set(String name, Object value) {
      emitted.attributes.put(name, value);
      return this;
    }

    @Override
    public Item withIsLeafNode(boolean leafNode) {
      return set("leaf", leafNode);
    }

    @Override
    public Item withTransient(boolean transientItem) {
      return set("transient", transientItem);
    }

    @Override
    public Item withAffinityKey(String affinityKey) {
      return set("affinityKey", affinityKey);
    }

    @Override
    public Item withLastModified(long lastModified) {
      return set("lastModified", lastModified);
    }

    @Override
    public Item withParentId(String parentId) {
      return set("parentId", parentId);
    }

    @Override
    public Item withSignature(long signature) {
      return set("signature", signature);
    }

    @Override
    public Item withTargetPhase(String targetPhase) {
      return set("targetPhase", targetPhase);
    }

    @Override
    public Item withResourceName(String resourceName) {
      return set("resourceName", resourceName);
    }

    @Override
    public Item withACLs(List<String> acls) {
      return set("acls", acls);
    }

    @Override
    public Item withDenyACLs(List<String> denyAcls) {
      return set("denyAcls", denyAcls);
    }

    @Override
    public Item withError(String error) {
      return set("error", error);
    }

    @Override
    public Item retryPolicy(Consumer<RetryPolicy> retryPolicy) {
      RetryPolicy policy = new RetryPolicy();
      retryPolicy.accept(policy);
      set("maxRetries", policy.getMaxRetries());
      return set("retryDelayInSeconds", policy.getDelayInSeconds());
    }

    @Override
    public Item withConditions(Set<String> conditions) {
      return set("conditions", conditions == null ? null : new HashSet<>(conditions));
    }

    @Override
    public Item withQuery(Map<String, Object> query, boolean matchAll) {
      set("query", query);
      return set("matchAll", matchAll);
    }

    @Override
    public Item addAllInbound(List<String> inbound) {
      return set("inbound", inbound);
    }

    @Override
    public Item addAllOutbound(List<String> outbound) {
      return set("outbound", outbound);
    }

    @Override
    public Item withDeleteChildrenFromInbound(int depth) {
      return set("deleteChildrenFromInbound", depth);
    }

    @Override
    public Item withDeleteChildrenFromOutbound(int depth) {
      return set("deleteChildrenFromOutbound", depth);
    }

    @Override
    public Item withDeleteInCascadeFromInbound() {
      return set("deleteInCascadeFromInbound", true);
    }

    @Override
    public Item withDeleteInCascadeFromOutbound() {
      return set("deleteInCascadeFromOutbound", true);
    }

    @Override
    public Item withDeleteReferenceFromInbound() {
      return set("deleteReferenceFromInbound", true);
    }

    @Override
    public Item withDeleteReferenceFromOutbound() {
      return set("deleteReferenceFromOutbound", true);
    }

    @Override
    public Item withSkipDeleteItem() {
      return set("skipDeleteItem", true);
    }

    @Override
    public Item withFields(Map<String, ?> fields) {
      emitted.fields.putAll(fields);
      return this;
    }

    @Override
    public Item fields(Consumer<MapBuilder> fields) {
      return withFields(build(fields));
    }

    @Override
    public Item metadata(Consumer<MapBuilder> metadata) {
      emitted.metadata.putAll(build(metadata));
      return this;
    }

    private static Map<String, Object> build(Consumer<MapBuilder> values) {
      MapBuilder builder = new MapBuilder();
      if (values != null) {
        values.accept(builder);
      }
      return builder.build();
    }

    @Override
    public void emit() {
      if (content != null) {
        try (InputStream in = content.get()) {
          emitted.content = in.readAllBytes();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
      sink.accept(emitted);
    }
  }

  /**
   * The emitter of content read from one stream, whose failure to read it reports.
   */
  private static final class StreamItem implements Content.ContentEmitter {
    private final Item item;

    StreamItem(Item item) {
      this.item = item;
    }

    @Override
    public StreamItem withResourceName(String resourceName) {
      item.withResourceName(resourceName);
      return this;
    }

    @Override
    public StreamItem withParentId(String parentId) {
      item.withParentId(parentId);
      return this;
    }

    @Override
    public StreamItem fields(Consumer<MapBuilder> fields) {
      item.fields(fields);
      return this;
    }

    @Override
    public StreamItem metadata(Consumer<MapBuilder> metadata) {
      item.metadata(metadata);
      return this;
    }

    @Override
    public StreamItem withACLs(List<String> acls) {
      item.withACLs(acls);
      return this;
    }

    @Override
    public StreamItem withDenyACLs(List<String> denyAcls) {
      item.withDenyACLs(denyAcls);
      return this;
    }

    @Override
    public void emit() throws ContentEmitException {
      try {
        item.emit();
      } catch (UncheckedIOException e) {
        throw new ContentEmitException("Could not read the content of " + item.emitted.id, e.getCause());
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    Map<String, Object> config = new ObjectMapper().readValue(new File(args[1]), Map.class);
    PluginHost host = new PluginHost(args[0], config);
    String action = args.length > 2 ? args[2] : "crawl";
    if (action.startsWith("validate")) {
      List<ValidationError> errors = host.validate(action.equals("validate-run"));
      errors.forEach(System.out::println);
      System.exit(errors.isEmpty() ? 0 : 1);
    }
    host.crawl(args.length > 3 ? args[3] : "content").forEach(System.out::println);
    System.exit(0);
  }
}
