package dev.dorrorio.clients.ingestion.publisher;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;

import java.util.List;

/**
 * The {@code Publisher} interface defines methods for sending data to DorroRio.
 *
 * @param <T> the type of payload to be published
 */
public interface Publisher<T> {

  /**
   * Sends a publish message to DorroRio containing the specified key and related object.
   *
   * @param key     unique identifier of an object
   * @param payload payload to be published
   * @return success response signaling a correct processing of the request
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  default SuccessResult publish(String key, T payload) throws DorrorioClientException {
    // Goes through the deprecated send(Message), which forwards to sendMessage; if neither is
    // overridden, this throws UnsupportedOperationException.
    return send(Message.newPublishMessage(key, payload).build());
  }

  /**
   * Sends an unpublish message to DorroRio with the provided key.
   *
   * @param key unique identifier of an object
   * @return success response signaling a correct processing of the request
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  default SuccessResult unpublish(String key) throws DorrorioClientException {
    // Takes the same path as publish, so it fails the same way unless sendMessage or send(Message)
    // is overridden.
    return send(Message.newUnpublishMessage(key).build());
  }

  /**
   * Sends {@link Message} to DorroRio.
   *
   * @param message a message wrapping the pushed data.
   * @return success response signaling a correct processing of the request
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  default SuccessResult sendMessage(Message<T> message) throws DorrorioClientException {
    // Both publish and unpublish end up here by default, so an implementation must override this
    // or send(Message) for them to work.
    throw new UnsupportedOperationException("Not implemented yet");
  }

  /**
   * Sends {@link Message} to DorroRio.
   *
   * @param messages a list of messages wrapping the pushed data.
   * @return a list of success or failure responses for each of the messages included in the send
   * request or {@link DorrorioClientException} if the request could not be processed.
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  default List<IngestionResult> sendMessages(List<Message<T>> messages)
      throws DorrorioClientException {
    // Throws by default; no other method in this interface delegates here, so batch sending needs
    // its own override.
    throw new UnsupportedOperationException("Not implemented yet");
  }

  /**
   * Sends {@link Message} to DorroRio.
   *
   * @param message a message wrapping the pushed data.
   * @return success response signaling a correct processing of the request
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   * @deprecated in favour of {@link #sendMessage(Message)}
   */
  @Deprecated
  default SuccessResult send(Message<T> message) throws DorrorioClientException {
    // Forwards to the replacement so existing callers keep working; overriding only this method
    // also redirects publish and unpublish.
    return sendMessage(message);
  }

  /**
   * Sends the data to DorroRio.
   *
   * @param payload the pushed data.
   * @return success response signaling a correct processing of the request
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  SuccessResult send(T payload) throws DorrorioClientException;

  /**
   * Sends the data to DorroRio.
   *
   * @param data the pushed data.
   * @return a list of success or failure responses for each of the messages included in the send
   * request or {@link DorrorioClientException} if the request could not be processed.
   * @throws DorrorioClientException when DorroRio responds with an error response or errors out
   *                                during request processing
   */
  default List<IngestionResult> send(List<T> data) throws DorrorioClientException {
    // Throws by default and neither falls back to sendMessages nor calls send(T) for each item.
    throw new UnsupportedOperationException("Not implemented yet");
  }

}
