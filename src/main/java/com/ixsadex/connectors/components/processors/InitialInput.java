package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/**
 * The crawl's root: the input without id that starts a job.
 */
public class InitialInput implements GsonModel.TypedInput {

  @Override
  public String inputId() {
    // Always null, so callers must accept an input without an id.
    return null;
  }
}
