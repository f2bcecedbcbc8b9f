/*
 * Writes a collection whose element type is exactly the given class as one JSON array. Each
 * element becomes a redacted copy through a RedactingMessageBodyWriter built from the same
 * redactor, type and mapper, so the original entities keep their values.
 */
package com.ixsadex.apollo.rest.providers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes a collection of entities as a JSON array, each one redacted like a single entity.
 */
public class RedactingCollectionMessageBodyWriter<T> implements MessageBodyWriter<Collection<T>> {

  private final RedactingMessageBodyWriter<T> single;
  private final Class<T> type;
  private final ObjectMapper mapper;

  protected RedactingCollectionMessageBodyWriter(DefaultMessageBodyRedactor<T> redactor, Class<T> type, ObjectMapper mapper) {
    this.single = new RedactingMessageBodyWriter<>(redactor, type, mapper);
    this.type = type;
    this.mapper = mapper;
  }

  @Override
  public boolean isWriteable(Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Only a parameterized collection whose first type argument equals the class matches, so a raw
    // Collection, or a List of a subclass, is not written here.
    return Collection.class.isAssignableFrom(clazz) && genericType instanceof ParameterizedType
        && ((ParameterizedType) genericType).getActualTypeArguments()[0] == type;
  }

  @Override
  public long getSize(Collection<T> entities, Class<?> clazz, Type genericType, Annotation[] annotations,
      MediaType mediaType) {
    // -1 leaves the length unknown, because it is known only after serialising.
    return -1;
  }

  @Override
  public void writeTo(Collection<T> entities, Class<?> clazz, Type genericType, Annotation[] annotations,
      MediaType mediaType, MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
    // Every copy is built before any byte is written, so a failing copy leaves the output stream
    // untouched.
    List<T> copies = new ArrayList<>();
    for (T entity : entities) {
      copies.add(single.redactedCopy(entity));
    }
    mapper.writeValue(out, copies);
  }
}
