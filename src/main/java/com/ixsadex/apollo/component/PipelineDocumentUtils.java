/*
 * Turns an object into bytes with Java serialization held in memory, and hands them back as a
 * stream for anything that takes an InputStream.
 */
package com.ixsadex.apollo.component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

public class PipelineDocumentUtils {

  private PipelineDocumentUtils() {
  }

  /**
   * The object in Java serialization, to stream to a service that reads it back.
   */
  public static InputStream objectToInputStream(Serializable object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the ObjectOutputStream flushes it before the bytes are taken; an object that can't
    // be serialized gives UncheckedIOException.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }
}
