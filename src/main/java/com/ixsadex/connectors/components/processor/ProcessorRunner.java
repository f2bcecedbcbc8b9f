package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessRunner provides the top level control execution of each {@link FetchInput}
 *
 */
public class ProcessorRunner {

  private static final Logger logger = LoggerFactory.getLogger(ProcessorRunner.class);

  private final Map<String, Provider<Processor>> processors;
  private final EmitterConfig config;

  @Inject
  public ProcessorRunner(final EmitterConfig config, final Map<String, Provider<Processor>> processors) {
    this.processors = processors;
    this.config = config;
  }

  /**
   * Processors are keyed by the interface name, while GsonModel instances may be generated
   * AutoValue_ subclasses. For example, "a.b.AutoValue_Foo" becomes "a.b.Foo".
   */
  private <T extends GsonModel.TypedInput> Processor<?> get(Class<T> klazz) {
    String className = klazz.getCanonicalName();
    String noAuto = className.replace("AutoValue_", "");
    logger.trace("serialize clazz={} from={}", className, noAuto);
    // An input type with no registered processor leaves get() returning null, and dereferencing it
    // throws NullPointerException outside startProcess's safeguard.
    return (Processor<?>) processors.get(noAuto).get();
  }

  /**
   * Process an {@link FetchInput} within the appropriate injected {@link Processor}, the input is strictly transformed
   * using {@link GsonModel#of(FetchInput)} using Ixsadex strong types {@link GsonModel.TypedInput}
   *
   * @param ctx the fetch context
   * @param input {@link FetchInput} the fetch input
   * @return {@link FetchResult} the fetch result
   */
  public FetchResult process(final ContentFetcher.FetchContext ctx, final FetchInput input) {
    final GsonModel.TypedInput typedInput = GsonModel.of(input);
    final String inputId = typedInput.inputId();
    String clazzSimpleName = typedInput.getClass().getSimpleName();
    logger.debug("Fetching input.id={}, input.type={}", inputId, clazzSimpleName);
    logger.trace("Fetching input={}", typedInput);
    final Processor<?> processor = get(typedInput.getClass());
    // A new emitter is made for each input so it is bound to this call's fetch context.
    final TypedEmitter emitter = new TypedEmitter(config, ctx);
    return processor.startProcess(emitter, typedInput);
  }
}
