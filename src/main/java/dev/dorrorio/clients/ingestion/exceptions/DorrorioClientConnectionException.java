package dev.dorrorio.clients.ingestion.exceptions;

/**
 * Thrown when no connection to DorroRio can be made, for example for an unknown host.
 */
public class DorrorioClientConnectionException extends DorrorioClientException {

  public DorrorioClientConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
