package com.ixsadex.connectors.components.example;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/**
 * A file of the example plug-in's folder, handed from one fetch to the next in its candidate's
 * metadata.
 */
public class FileInput implements GsonModel.TypedInput {

  /**
   * path is also the input id, so emitted ids are file paths.
   */
  String path;
  long size;

  FileInput(String path, long size) {
    this.path = path;
    this.size = size;
  }

  @Override
  public String inputId() {
    return path;
  }
}
