/*
 * Serialises an entity of the given class to JSON through a copy. redactedCopy writes the entity
 * to bytes, reads them back as a new object and lets the redactor change that object; writeTo then
 * writes the copy.
 */
package com.ixsadex.apollo.rest.providers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes an entity as JSON after its redactor has run on a copy of it, so the entity that the
 * service keeps holds its secrets still.
 */
public class RedactingMessageBodyWriter<T> implements MessageBodyWriter<T> {

  private final DefaultMessageBodyRedactor<T> redactor;
  private final Class<T> type;
  private final ObjectMapper mapper;

  protected RedactingMessageBodyWriter(DefaultMessageBodyRedactor<T> redactor, Class<T> type, ObjectMapper mapper) {
    this.redactor = redactor;
    this.type = type;
    this.mapper = mapper;
  }

  @Override
  public boolean isWriteable(Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Subclasses of the type match too, but redactedCopy still reads them back as the base type.
    return type.isAssignableFrom(clazz);
  }

  @Override
  public long getSize(T entity, Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(T entity, Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
    mapper.writeValue(out, redactedCopy(entity));
  }

  protected T redactedCopy(T entity) throws IOException {
    // The JSON round trip makes the copy, so only properties the mapper both writes and reads
    // reach the response.
    T copy = mapper.readValue(mapper.writeValueAsBytes(entity), type);
    redactor.redactEntity(copy);
    return copy;
  }
}
