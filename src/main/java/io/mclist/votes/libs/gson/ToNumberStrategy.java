package io.mclist.votes.libs.gson;

import io.mclist.votes.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Strategy for reading a JSON number into a {@link Number} object.
 */
public interface ToNumberStrategy {
  /**
   * Reads a number from a JSON value and converts it to a {@link Number} object.
   */
  Number readNumber(JsonReader in) throws IOException;
}
