package io.mclist.votes.libs.gson.internal.bind;

import io.mclist.votes.libs.gson.TypeAdapter;

/**
 * Provides access to the underlying serialization behavior that a delegating
 * type adapter will serialize.
 */
public abstract class SerializationDelegatingTypeAdapter<T>
    extends TypeAdapter<T> {

  /**
   * Returns the serialization delegate for this serialization delegating
   * type adapter. This type adapter will be used for serialization.
   *
   * @return The serialization delegate.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
