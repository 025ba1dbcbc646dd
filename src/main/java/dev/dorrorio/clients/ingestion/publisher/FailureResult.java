/*
 * Carries the error code and message of one rejected item, for example MISSING_KEY with "A message
 * needs a non-blank key" in RestPublisherTest.
 */
package dev.dorrorio.clients.ingestion.publisher;

public final class FailureResult {

  private String errorCode;
  private String errorMessage;

  /**
   * Leaves both fields null.
   */
  @SuppressWarnings("unused")
  public FailureResult() {
  }

  public FailureResult(String errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

}
