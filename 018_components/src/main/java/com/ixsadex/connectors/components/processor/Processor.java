/*
 * Base class for typed processors: each subclass fixes T to one input model and implements
 * process, and ProcessorRunner calls the package-private startProcess.
 */
package com.ixsadex.connectors.components.processor;

import com.google.common.reflect.TypeToken;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Processor<T extends GsonModel.TypedInput> {
  private static final Logger logger = LoggerFactory.getLogger(Processor.class);

  /**
   * Resolves T against the runtime subclass, so getProcessorType returns the concrete input class
   * used for the cast in startProcess.
   */
  private final TypeToken<T> type = new TypeToken<T>(getClass()) {
  };

  public Class<T> getProcessorType() {
    return (Class<T>) type.getRawType();
  }

  public abstract FetchResult process(TypedEmitter emitter, T input);

  FetchResult startProcess(TypedEmitter ctx, GsonModel.TypedInput input) {
    try {
      return process(ctx, getProcessorType().cast(input));
    } catch (Exception ex) {
      logger.warn("Triggering the safeguard error for inputId={}.", input.inputId(), ex);
      ctx.emitError(input, ex.getMessage());
      return ctx.newResult();
    }
  }
}
