/*
 * Dispatches one fetch input to its processor: it converts the raw FetchInput to a typed model
 * with GsonModel.of, looks up the processor bound for that model's class name, wraps the fetch
 * context in a TypedEmitter with the retry settings, and runs it through startProcess. A new
 * emitter is built on each call, while processor instances come from the injected providers.
 */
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

public class ProcessorRunner {
  private static final Logger logger = LoggerFactory.getLogger(ProcessorRunner.class);

  private final Map<String, Provider<Processor>> processors;
  private final EmitterConfig config;

  @Inject
  public ProcessorRunner(EmitterConfig config, Map<String, Provider<Processor>> processors) {
    this.processors = processors;
    this.config = config;
  }

  private <T extends GsonModel.TypedInput> Processor<?> get(Class<T> klazz) {
    final String className = klazz.getCanonicalName();
    // AutoValue-generated model classes carry an AutoValue_ prefix, so
    // com.example.AutoValue_FooInput is looked up as com.example.FooInput, the key ProcessorModule
    // derived from the processor's generic type.
    final String noAuto = className.replace("AutoValue_", "");
    logger.trace("serialize clazz={} from={}", className, noAuto);

    return processors.get(noAuto).get();
  }

  public FetchResult process(ContentFetcher.FetchContext ctx, FetchInput input) {
    final GsonModel.TypedInput typedInput = GsonModel.of(input);

    final String inputId = typedInput.inputId();
    final String clazzSimpleName = typedInput.getClass().getSimpleName();

    logger.info("Fetching input.id={}, input.type={}", inputId, clazzSimpleName);
    logger.debug("Fetching input={}", typedInput);

    final Processor<?> processor = get(typedInput.getClass());
    final TypedEmitter emitter = new TypedEmitter(config, ctx);

    return processor.startProcess(emitter, typedInput);
  }
}
