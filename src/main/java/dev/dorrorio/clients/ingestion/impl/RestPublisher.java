/*
 * Publishes model objects or Message envelopes to one channel's messages endpoint through a
 * caller-supplied HttpRequester. Each list send resolves one JsonWriter per item, combines them in
 * a CompositeJsonWriter and posts them in a single request with a schema-name query parameter. The
 * single-item variants wrap the item in a list and turn the first result into a SuccessResult or
 * an exception. The URI and headers are fixed at construction, so a publisher serves exactly one
 * endpoint, channel and token.
 */
package dev.dorrorio.clients.ingestion.impl;

import com.fasterxml.jackson.databind.JsonNode;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;
import dev.dorrorio.clients.ingestion.impl.utils.StringUtils;
import dev.dorrorio.clients.ingestion.publisher.FailureResult;
import dev.dorrorio.clients.ingestion.publisher.HttpRequester;
import dev.dorrorio.clients.ingestion.publisher.IngestionResult;
import dev.dorrorio.clients.ingestion.publisher.JsonWriter;
import dev.dorrorio.clients.ingestion.publisher.Message;
import dev.dorrorio.clients.ingestion.publisher.Publisher;
import dev.dorrorio.clients.ingestion.publisher.SuccessResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestPublisher<T> implements Publisher<T> {

  private final URI messageIngestionEndpointUri;
  private final HttpRequester httpRequester;
  private final Map<String, String> httpHeaders;
  private final JsonWriterResolver<T> jsonWriterResolver;
  private final Class<T> modelClass;

  /**
   * The caller creates the httpRequester and closes it once done.
   */
  public RestPublisher(URI ingestionEndpointUri, String authToken, HttpRequester httpRequester,
      String channel, Class<T> modelClass) throws DorrorioClientException {
    this(ingestionEndpointUri, authToken, httpRequester, channel,
        new JsonWriterResolver<>(modelClass), modelClass);
  }

  /**
   * Package-private so that a JsonWriterResolver other than the one built from modelClass can be
   * supplied.
   */
  RestPublisher(URI ingestionEndpointUri, String authToken, HttpRequester httpRequester,
      String channel, JsonWriterResolver<T> jsonWriterResolver, Class<T> modelClass)
      throws DorrorioClientException {
    this.messageIngestionEndpointUri = buildMessageIngestionUri(ingestionEndpointUri, channel);
    this.httpHeaders = buildHttpHeaders(authToken);
    this.httpRequester = httpRequester;
    this.jsonWriterResolver = jsonWriterResolver;
    this.modelClass = modelClass;
  }

  /**
   * A blank token yields no headers at all; otherwise there is a single Authorization header, e.g.
   * token abc becomes "Bearer abc". The map is read-only because it is reused for every request.
   */
  private Map<String, String> buildHttpHeaders(String authToken) {
    Map<String, String> headers;
    if (StringUtils.isBlank(authToken)) {
      headers = Collections.emptyMap();
    } else {
      headers = new HashMap<>();
      headers.put("Authorization", "Bearer " + authToken);
    }
    return Collections.unmodifiableMap(headers);
  }

  @Override
  public SuccessResult sendMessage(Message<T> message) throws DorrorioClientException {
    return successResultOrThrow(sendMessages(Collections.singletonList(message)).get(0));
  }

  @Override
  public List<IngestionResult> sendMessages(List<Message<T>> messages) throws DorrorioClientException {
    List<JsonWriter> jsonWriters = messages.stream()
        .map(jsonWriterResolver::resolveJsonWriter)
        .collect(Collectors.toList());
    // Envelopes get a schema name derived from the model class, e.g. com.acme.Order gives
    // com.acme.OrderIngestionMessage.
    return send(new CompositeJsonWriter(jsonWriters), modelClass.getName() + "IngestionMessage");
  }

  @Override
  public SuccessResult send(T data) throws DorrorioClientException {
    return successResultOrThrow(send(Collections.singletonList(data)).get(0));
  }

  @Override
  public List<IngestionResult> send(List<T> dataObjects) throws DorrorioClientException {
    List<JsonWriter> jsonWriters = dataObjects.stream()
        .map(jsonWriterResolver::resolveJsonWriter)
        .collect(Collectors.toList());
    return send(new CompositeJsonWriter(jsonWriters), modelClass.getName());
  }

  private List<IngestionResult> send(JsonWriter jsonWriter, String schemaName) throws DorrorioClientException {
    Map<String, String> queryParams = new HashMap<>(1);
    // JsonNode data has no class-based schema, so the schema-name parameter is left out and the
    // query map stays empty.
    if (!modelClass.equals(JsonNode.class)) {
      queryParams.put("schema-name", schemaName);
    }
    return httpRequester.post(messageIngestionEndpointUri, httpHeaders, queryParams, jsonWriter);
  }

  private URI buildMessageIngestionUri(URI ingestionEndpointUri, String channel)
      throws DorrorioClientException {
    final String uriString = String.format("%s/channels/%s/messages",
        ingestionEndpointUri.toString(), channel);
    try {
      return new URI(uriString);
    } catch (URISyntaxException e) {
      throw new DorrorioClientException(String.format("Endpoint URI: %s is malformed. %s",
          uriString, e.getReason()), e);
    }
  }

  private static SuccessResult successResultOrThrow(IngestionResult ingestionResult) throws DorrorioClientException {
    // A result without a success part is treated as a failure and mapped to the exception that
    // matches its error code.
    if (ingestionResult.getSuccess() != null) {
      return ingestionResult.getSuccess();
    } else {
      FailureResult failure = ingestionResult.getFailure();
      throw DorrorioClientExceptionFactory.create(failure.getErrorCode(), failure.getErrorMessage());
    }
  }
}
