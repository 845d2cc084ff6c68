package io.mclist.votes.libs.gson;

/**
 * A strategy definition that is used to decide whether a field or class should be serialized or
 * deserialized as part of the JSON output/input.
 */
public interface ExclusionStrategy {
  /**
   * Returns {@code true} if the field should be ignored;
   * otherwise returns {@code false}.
   */
  boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} if the class should be ignored;
   * otherwise returns {@code false}.
   */
  boolean shouldSkipClass(Class<?> clazz);
}
