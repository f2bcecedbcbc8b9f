package com.ixsadex.connectors.components.processors.content;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.IncompatibleDataInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

/**
 * Reports an input that could not be read as an error, which retrying would not mend.
 */
public class IncompatibleDataProcessor extends Processor<IncompatibleDataInput> {

  @Override
  public FetchResult process(TypedEmitter ctx, IncompatibleDataInput input) {
    // The input's stored error text becomes the message. Nothing else is emitted before the empty
    // result is returned.
    ctx.emitErrorWithNoRetry(input, input.error());
    return ctx.newResult();
  }
}
