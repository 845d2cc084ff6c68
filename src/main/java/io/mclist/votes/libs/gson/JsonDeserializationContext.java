package io.mclist.votes.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 */
public interface JsonDeserializationContext {
  /**
   * Deserializes a nested element as typeOfT with the same Gson configuration.
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
