package io.mclist.votes.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json.
 */
public interface JsonSerializer<T> {

  /**
   * Called during serialization when a value of the specified type is encountered.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type of the source object.
   * @param context context for serializing nested values
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
