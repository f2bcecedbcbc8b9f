package com.ixsadex.connectors.components.processor;

import com.google.common.reflect.TypeToken;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Define an interface for objects that handle a {@link GsonModel.TypedInput} and are capable of safely emitting a {@link
 * FetchOutput}
 */
public abstract class Processor<T extends GsonModel.TypedInput> {

  private static final Logger logger = LoggerFactory.getLogger(Processor.class);

  /**
   * The anonymous subclass lets TypeToken resolve T from the runtime subclass; this works only
   * when the concrete class fixes T, not when T is left as a type variable.
   */
  private final TypeToken<T> type = new TypeToken<T>(getClass()) {
  };

  public Class<T> getProcessorType() {
    return (Class<T>) type.getRawType();
  }

  /**
   * Lifecycle execution start for each {@link FetchInput}, each {@link Processor} must implement this method.
   *
   * @param ctx {@link TypedEmitter} used to create and emit the outputs.
   * @param input the typed input to process.
   * @return {@link FetchResult} that is produced from {@link TypedEmitter#newResult()}
   */
  public abstract FetchResult process(final TypedEmitter ctx, final T input);


  /**
   * Package-private entry point. Any exception from process() or from the cast is turned into a
   * non-retried error for the input, and an empty result is returned instead of propagating the
   * exception.
   */
  FetchResult startProcess(final TypedEmitter ctx, GsonModel.TypedInput input) {
    try {
      return process(ctx, getProcessorType().cast(input));
    } catch (Exception ex) {
      logger.warn("Triggering the safeguard error for inputId={}.", input.inputId(), ex);
      // Uses the no-retry variant, so inputs that fail here are never retried, whatever the retry
      // config says.
      ctx.emitErrorWithNoRetry(input, ex.getMessage());
      return ctx.newResult();
    }

  }
}
