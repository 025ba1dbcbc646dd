package dev.dorrorio.clients.ingestion.exceptions;

/**
 * Thrown when a request to DorroRio can not be made or DorroRio answers it with an error.
 */
public class DorrorioClientException extends Exception {

  public DorrorioClientException(String message) {
    super(message);
  }

  public DorrorioClientException(String message, Throwable cause) {
    super(message, cause);
  }

}
