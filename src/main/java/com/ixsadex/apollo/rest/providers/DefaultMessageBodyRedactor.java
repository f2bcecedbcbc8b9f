package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;

import java.util.Map;

/**
 * Hides the secret values of an entity of one type before it leaves the service: each string
 * property that the schema marks as encrypted is replaced by {@link #REDACTED}.
 */
public abstract class DefaultMessageBodyRedactor<T> {

  public static final String REDACTED = "xXx-Redacted-xXx";

  /**
   * A schema processor that redacts, and that never fails.
   */
  public static class RedactingProcessor extends SchemaProcessor {

    public RedactingProcessor() {
      // Only values whose type is marked encrypted become REDACTED; every other value is returned
      // unchanged.
      super((value, type) -> type.isEncrypted() ? REDACTED : value);
    }

    @Override
    public void acceptProperties(Map<String, Object> values, ObjectType schema) {
      // Checked exceptions from the base processor are wrapped, so redactEntity needs no throws
      // clause.
      try {
        super.acceptProperties(values, schema);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final Class<T> type;
  /**
   * One processor per redactor, shared by every call.
   */
  private final RedactingProcessor redactingProcessor = new RedactingProcessor();

  protected DefaultMessageBodyRedactor(Class<T> type) {
    this.type = type;
  }

  public Class<T> getType() {
    return type;
  }

  public RedactingProcessor getRedactingProcessor() {
    return redactingProcessor;
  }

  /**
   * Redacts the entity in place.
   */
  public abstract void redactEntity(T entity);
}
