package io.mclist.votes.libs.gson.internal;

/**
 * Configuration values that are set as part of the build process.
 */
public final class GsonBuildConfig {
  /**
   * Holds constants only and is never instantiated.
   */
  private GsonBuildConfig() {}

  /** The version of Gson. */
  public static final String VERSION = "2.10.1";
}
