package io.mclist.votes.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, java.lang.reflect.Type, JsonSerializationContext)}
 * method.
 */
public interface JsonSerializationContext {
  /**
   * Serializes the given object.
   *
   * @param src object for which Json representation is to be created
   * @return Json representation of {@code src}.
   */
  public JsonElement serialize(Object src);

  /**
   * Serializes the given object as the given type.
   *
   * @param src object for which Json representation is to be created
   * @param typeOfSrc Type of the source object
   * @return Json representation of {@code src}
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
