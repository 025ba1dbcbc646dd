package dev.dorrorio.clients.ingestion.impl.utils;

public final class StringUtils {

  private StringUtils() {
  }

  /**
   * True for null, empty or whitespace only.
   */
  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

}
