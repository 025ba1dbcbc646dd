package dev.dorrorio.clients.ingestion.impl;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;

/**
 * Turns an error code and message from DorroRio into an exception.
 */
final class DorrorioClientExceptionFactory {

  private DorrorioClientExceptionFactory() {
  }

  static DorrorioClientException create(String errorCode, String errorMessage) {
    return new DorrorioClientException(
        String.format("Ingestion error. Code: %s. Message: %s", errorCode, errorMessage));
  }

}
