/*
 * Carries the outcome of one ingestion as either a success or a failure; each of() factory fills
 * exactly one side and leaves the other null.
 */
package dev.dorrorio.clients.ingestion.publisher;

public final class IngestionResult {

  private SuccessResult success;
  private FailureResult failure;

  /**
   * Leaves both results null, and no method in this class sets them afterwards.
   */
  @SuppressWarnings("unused")
  public IngestionResult() {
  }

  public IngestionResult(SuccessResult success, FailureResult failure) {
    this.success = success;
    this.failure = failure;
  }

  public static IngestionResult of(SuccessResult result) {
    return new IngestionResult(result, null);
  }

  public static IngestionResult of(FailureResult failure) {
    return new IngestionResult(null, failure);
  }

  public SuccessResult getSuccess() {
    return success;
  }

  public FailureResult getFailure() {
    return failure;
  }

}
