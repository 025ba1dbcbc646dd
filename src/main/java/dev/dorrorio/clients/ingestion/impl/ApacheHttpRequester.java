/*
 * Sends ingestion batches as JSON POST requests over Apache HttpClient and turns the responses
 * into result lists or exceptions. post adds the query parameters to the endpoint, sets the
 * headers and streams the body through the caller's JsonWriter. executeRequest then runs the
 * request, and handleResponseStatus picks the outcome by status code, parsing bodies with one
 * shared Jackson mapper. The client is held for the object's whole lifetime and is released only
 * by close, so one instance serves many requests.
 */
package dev.dorrorio.clients.ingestion.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientConnectionException;
import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;
import dev.dorrorio.clients.ingestion.publisher.FailureResult;
import dev.dorrorio.clients.ingestion.publisher.HttpRequester;
import dev.dorrorio.clients.ingestion.publisher.IngestionResult;
import dev.dorrorio.clients.ingestion.publisher.JsonWriter;
import dev.dorrorio.clients.ingestion.publisher.SuccessResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApacheHttpRequester implements HttpRequester {

  /**
   * Owned by this requester: close shuts it down, even when it was passed in through the
   * constructor.
   */
  private final CloseableHttpClient httpClient;
  private final ObjectMapper objectMapper;

  public ApacheHttpRequester() {
    this(HttpClients.createDefault());
  }

  public ApacheHttpRequester(CloseableHttpClient httpClient) {
    this.httpClient = httpClient;
    this.objectMapper = initializeObjectMapper();
  }

  /**
   * Response fields with no matching property are ignored instead of failing the parse.
   */
  private static ObjectMapper initializeObjectMapper() {
    return new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public List<IngestionResult> post(URI endpointUri, Map<String, String> headers,
      Map<String, String> queryParams, JsonWriter jsonWriter) throws DorrorioClientException {
    try {
      HttpPost httpRequest = new HttpPost(addQueryParams(endpointUri, queryParams));
      addHeaders(headers, httpRequest);
      // The body is not buffered here; the writer is called with the connection's output stream
      // when the client sends the entity.
      ContentProducer contentProducer = jsonWriter::writeJson;
      EntityTemplate entity = new EntityTemplate(contentProducer);
      entity.setContentType(ContentType.APPLICATION_JSON.toString());
      httpRequest.setEntity(entity);

      return executeRequest(httpRequest);
    } catch (UnknownHostException e) {
      throw new DorrorioClientConnectionException("Ingestion REST error: unknown host", e);
    } catch (IOException e) {
      throw new DorrorioClientException(
          String.format("POST request with URI: %s failed due to HTTP client error", endpointUri),
          e);
    }
  }

  @Override
  @Deprecated
  public SuccessResult executePost(URI endpointUri, Map<String, String> headers,
      Map<String, String> queryParams, JsonWriter jsonWriter) throws DorrorioClientException {
    // Takes only the first result's success part, so any further results in the batch are dropped.
    return post(endpointUri, headers, queryParams, jsonWriter).get(0)
        .getSuccess();
  }

  @Override
  public void close() throws IOException {
    httpClient.close();
  }

  private static URI addQueryParams(URI uri, Map<String, String> queryParams)
      throws DorrorioClientException {
    // A null or empty map leaves the URI unchanged. Otherwise the parameters are appended to any
    // existing query, e.g. .../messages with {schema-name=Foo} becomes
    // .../messages?schema-name=Foo.
    if (queryParams != null && !queryParams.isEmpty()) {
      try {
        URIBuilder uriBuilder = new URIBuilder(uri.toString());
        queryParams.forEach(uriBuilder::addParameter);
        return uriBuilder.build();
      } catch (URISyntaxException e) {
        throw new DorrorioClientException(
            String.format("Can not create URI from: %s with params %s", uri, queryParams), e);
      }
    }
    return uri;
  }

  private static void addHeaders(Map<String, String> headers, HttpRequest httpRequest) {
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // setHeader replaces any header of the same name already on the request.
        httpRequest.setHeader(header.getKey(), header.getValue());
      }
    }
  }

  private List<IngestionResult> executeRequest(HttpUriRequest httpRequest)
      throws DorrorioClientException, IOException {
    // Closing the response through try-with-resources releases the connection after the body has
    // been read.
    try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
      return handleResponseStatus(response);
    }
  }

  private List<IngestionResult> handleResponseStatus(CloseableHttpResponse response)
      throws DorrorioClientException {
    StatusLine statusLine = response.getStatusLine();
    int statusCode = statusLine.getStatusCode();

    // Only 202 Accepted counts as delivered; every other code, 200 included, ends in an exception.
    switch (statusCode) {
      case HttpStatus.SC_ACCEPTED:
        return parseResponseEntity(response.getEntity(), IngestionResult.class, statusCode);

      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
      case HttpStatus.SC_BAD_REQUEST:
      case HttpStatus.SC_FORBIDDEN:
        // Error bodies are read as FailureResult, and only the first one decides the exception,
        // through the factory keyed on its error code.
        FailureResult failureResult = parseResponseEntity(response.getEntity(), FailureResult.class,
            statusCode).get(0);
        throw dorrorioClientExceptionFrom(failureResult);

      case HttpStatus.SC_UNAUTHORIZED:
        throw new DorrorioClientException(
            "Authentication failed. Make sure that the given token is valid.");

      // No body parsing for unlisted codes; the message carries only the status code and the
      // reason phrase.
      default:
        throw new DorrorioClientException(
            String.format("Communication error. Response status: %s. Message: %s", statusCode,
                statusLine.getReasonPhrase()));
    }
  }

  private static DorrorioClientException dorrorioClientExceptionFrom(FailureResult failureResult) {
    return DorrorioClientExceptionFactory
        .create(failureResult.getErrorCode(), failureResult.getErrorMessage());
  }

  private <T> List<T> parseResponseEntity(HttpEntity entity, Class<T> responseModelClazz,
      int statusCode) throws DorrorioClientException {
    try {
      String entityAsString = EntityUtils.toString(entity);
      ObjectReader reader = objectMapper.readerFor(responseModelClazz);
      // MappingIterator skips a root-level array start, so a JSON array and a single object both
      // yield a list, e.g. [{...},{...}] gives two elements.
      try (MappingIterator<T> objectMappingIterator = reader.readValues(entityAsString)) {
        return objectMappingIterator.readAll();
      }
    } catch (IOException | ParseException e) {
      throw new DorrorioClientException(
          String.format("Communication error. Response status: %s. Message: %s", statusCode,
              "Response could not be parsed."), e);
    }
  }

}
