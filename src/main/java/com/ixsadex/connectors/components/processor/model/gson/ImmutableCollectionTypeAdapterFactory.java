/*
 * Provides the shared read path for the immutable collection types. Writing is left to Gson's
 * usual adapter, and reading copies the collection that Gson built.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.function.UnaryOperator;

/**
 * Reads one of Guava's immutable collections: Gson fills the mutable collection that the type's
 * instance creator gives, which is then copied into the immutable one.
 */
abstract class ImmutableCollectionTypeAdapterFactory implements TypeAdapterFactory {

  private final Class<?> immutableType;
  private final UnaryOperator<Object> copy;

  ImmutableCollectionTypeAdapterFactory(Class<?> immutableType, UnaryOperator<Object> copy) {
    this.immutableType = immutableType;
    this.copy = copy;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Returning null tells Gson that this factory does not handle the type, so other factories are
    // tried.
    if (!immutableType.isAssignableFrom(type.getRawType())) {
      return null;
    }
    // getDelegateAdapter skips this factory, so the returned adapter does not hand control back to
    // itself.
    TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        delegate.write(out, value);
      }

      @Override
      public T read(JsonReader in) throws IOException {
        T value = delegate.read(in);
        // A JSON null stays null. Any other value goes through the subclass's copy function, which
        // builds the immutable collection.
        return value == null ? null : (T) copy.apply(value);
      }
    };
  }
}
