package io.mclist.votes.libs.gson;

import java.lang.reflect.Field;

/**
 * Determines a name for a field.
 */
public interface FieldNamingStrategy {

  /**
   * Translates the name of the field into the JSON field name.
   *
   * @param f the field object that we are translating
   * @return the translated name of the field
   */
  String translateName(Field f);
}
