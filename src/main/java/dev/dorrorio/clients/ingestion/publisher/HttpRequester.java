package dev.dorrorio.clients.ingestion.publisher;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Provides HTTP POST requests to DorroRio services.
 */
public interface HttpRequester extends Closeable {

  /**
   * Sends an HTTP POST request to the specified URI with the provided headers, query parameters,
   * and body written using the given JsonWriter.
   *
   * @param endpointUri the target URI for the POST request
   * @param headers     the HTTP headers to be included in the request
   * @param queryParams the query parameters to be appended to the URI
   * @param jsonWriter  the writer used to write the request body in JSON format
   * @return the response received from the server as a list of ingestion results
   * @throws DorrorioClientException if an error occurs during the HTTP request processing
   */
  default List<IngestionResult> post(URI endpointUri, Map<String, String> headers,
      Map<String, String> queryParams, JsonWriter jsonWriter) throws DorrorioClientException {
    // Throws UnsupportedOperationException by default, so only implementations that override it
    // support per-message ingestion results.
    throw new UnsupportedOperationException("Not implemented yet");
  }

  /**
   * Sends an HTTP POST request to the specified URI with the provided headers, query parameters,
   * and body written using the given JsonWriter.
   *
   * @param endpointUri the target URI for the POST request
   * @param headers the HTTP headers to be included in the request
   * @param queryParams the query parameters to be appended to the URI
   * @param jsonWriter the writer used to write the request body in JSON format
   * @return the response received from the server as a SuccessResult
   * @throws DorrorioClientException if an error occurs during the HTTP request processing
   * @deprecated in favor of {@link #post(URI, Map, Map, JsonWriter)}
   */
  @Deprecated
  default SuccessResult executePost(URI endpointUri, Map<String, String> headers,
      Map<String, String> queryParams, JsonWriter jsonWriter) throws DorrorioClientException {
    // Also throws by default and does not delegate to post, so overriding only post still leaves
    // this deprecated method throwing.
    throw new UnsupportedOperationException("Not implemented yet");
  }

  /**
   * Redeclared with the same signature as Closeable; callers should close the requester once they
   * are done with it.
   */
  @Override
  void close() throws IOException;

}
