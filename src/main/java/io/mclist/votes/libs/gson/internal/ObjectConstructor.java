package io.mclist.votes.libs.gson.internal;

/**
 * Constructs instances of type {@code T}.
 */
public interface ObjectConstructor<T> {
  /**
   * Called for each value deserialized to obtain the instance to fill.
   */
  public T construct();
}
