package io.mclist.votes.libs.gson;

import java.lang.reflect.Type;

/**
 * An instance creator for a type that does not have a no-args constructor.
 */
public interface InstanceCreator<T> {
  /**
   * Receives the full requested Type, so generic parameterizations can be distinguished.
   */
  T createInstance(Type type);
}
