/*
 * Carries the message of one accepted item, such as "publish accepted for key home" in
 * RestPublisherTest.
 */
package dev.dorrorio.clients.ingestion.publisher;

public final class SuccessResult {

  private String message;

  /**
   * Leaves the message null.
   */
  @SuppressWarnings("unused")
  public SuccessResult() {
  }

  public SuccessResult(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

}
