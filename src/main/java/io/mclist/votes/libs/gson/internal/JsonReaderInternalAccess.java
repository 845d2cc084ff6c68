package io.mclist.votes.libs.gson.internal;

import io.mclist.votes.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal-only APIs available to the other packages of this library.
 */
public abstract class JsonReaderInternalAccess {

  /**
   * Assigned by JsonReader's static initializer. Other packages reach JsonReader internals through
   * it.
   */
  public static JsonReaderInternalAccess INSTANCE;

  /**
   * If {@code reader} is not positioned at a name but at a string or number that can be
   * coerced to a name, replaces the token with a name.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
