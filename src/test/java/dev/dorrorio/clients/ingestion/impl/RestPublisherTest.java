/*
 * Tests RestPublisher against StubIngestionServer, which is started once on a free loopback port,
 * with one ApacheHttpRequester shared by every test. The server builds its replies from the
 * request, so each expected string echoes what was sent: an object comes back as "Accepted <json>
 * as <schema>" and a message as "<action> accepted for key <key>". A failed item is returned in
 * the results of list calls but thrown from single calls. A wrong token, a closed channel, a bad
 * body or another status always throws. The last test checks the message JSON writer directly,
 * without HTTP.
 */
package dev.dorrorio.clients.ingestion.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientConnectionException;
import dev.dorrorio.clients.ingestion.exceptions.DorrorioClientException;
import dev.dorrorio.clients.ingestion.publisher.IngestionResult;
import dev.dorrorio.clients.ingestion.publisher.JsonWriter;
import dev.dorrorio.clients.ingestion.publisher.Message;
import dev.dorrorio.clients.ingestion.publisher.Publisher;
import dev.dorrorio.stubs.StubIngestionServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestPublisherTest {

  /**
   * The nullable title is wrapped as {"string":...} and the int views is bare; a null title is
   * written as plain null.
   */
  private static final String PAGE_JSON = "{\"title\":{\"string\":\"Home\"},\"views\":3}";
  /**
   * Used only when a test calls the requester directly; the value must match the server token
   * "secret", or the server answers 401.
   */
  private static final Map<String, String> AUTHORIZATION = Map.of("Authorization", "Bearer secret");

  /**
   * These four statics are shared by all tests, set in startServer and released in stopServer.
   */
  private static HttpServer server;
  private static URI endpoint;
  private static ApacheHttpRequester httpRequester;
  private static Publisher<Page> publisher;

  static final class Page {

    private final String title;
    private final int views;

    Page(String title, int views) {
      this.title = title;
      this.views = views;
    }

  }

  @BeforeAll
  static void startServer() throws IOException, DorrorioClientException {
    // Port 0 lets the system pick a free port. "pages" is the only open channel, so the channel
    // "closed" gets a 403 reply.
    server = StubIngestionServer.start(0, "secret", "pages");
    // The real port is read back after the start because 0 was asked for.
    endpoint = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    httpRequester = new ApacheHttpRequester();
    publisher = new RestPublisher<>(endpoint, "secret", httpRequester, "pages", Page.class);
  }

  @AfterAll
  static void stopServer() throws IOException {
    httpRequester.close();
    server.stop(0);
  }

  @Test
  void sendsOneObjectAsAvroJson() throws DorrorioClientException {
    // The server echoes the item JSON and the schema-name query, which for this publisher is the
    // model class name.
    assertEquals(String.format("Accepted %s as %s", PAGE_JSON, Page.class.getName()),
        publisher.send(new Page("Home", 3)).getMessage());
  }

  @Test
  void sendsJsonNodeListAsPlainJsonWithResultsInOrder() throws Exception {
    // For JsonNode, JsonWriterResolver writes each node as it stands, and the server reports
    // "plain JSON" because it receives no schema name.
    Publisher<JsonNode> jsonPublisher = new RestPublisher<>(endpoint, "secret", httpRequester,
        "pages", JsonNode.class);
    ObjectMapper objectMapper = new ObjectMapper();
    // The second item, "b", is a JSON string and not an object, so only it fails, with
    // NOT_AN_OBJECT. The list call returns both results in order instead of throwing.
    List<IngestionResult> results = jsonPublisher.send(List.of(
        objectMapper.readTree("{\"title\":\"a\"}"), objectMapper.readTree("\"b\"")));
    assertEquals("Accepted {\"title\":\"a\"} as plain JSON", results.get(0).getSuccess().getMessage());
    assertNull(results.get(1).getSuccess());
    assertEquals("NOT_AN_OBJECT", results.get(1).getFailure().getErrorCode());
    assertEquals(2, results.size());
  }

  @Test
  void publishesAndUnpublishes() throws DorrorioClientException {
    assertEquals("publish accepted for key home",
        publisher.publish("home", new Page("Home", 3)).getMessage());
    assertEquals("unpublish accepted for key home", publisher.unpublish("home").getMessage());
  }

  @Test
  void sendsMessagesInOrder() throws DorrorioClientException {
    // The blank key " " makes the second message fail with MISSING_KEY. Its failure is reported at
    // index 1, and the first message still succeeds.
    List<IngestionResult> results = publisher.sendMessages(List.of(
        Message.newPublishMessage("about", new Page("About", 1))
            .withEventTime(5L)
            .withProperty("locale", "en")
            .build(),
        Message.newUnpublishMessage(" ").build()));
    assertEquals("publish accepted for key about", results.get(0).getSuccess().getMessage());
    assertEquals("MISSING_KEY", results.get(1).getFailure().getErrorCode());
  }

  @Test
  void deprecatedExecutePostReturnsTheFirstSuccess() throws DorrorioClientException {
    // The body is a raw array holding one empty object. The server answers with plain JSON, so no
    // schema name reached it.
    JsonWriter body = outputStream -> outputStream.write("[{}]".getBytes(StandardCharsets.UTF_8));
    assertEquals("Accepted {} as plain JSON",
        httpRequester.executePost(endpoint.resolve("/channels/pages/messages"), AUTHORIZATION,
            null, body).getMessage());
  }

  @Test
  void failedItemOnSingleSendThrowsWithItsCodeAndMessage() {
    // The blank key fails on the server, and the single call turns that item's failure into an
    // exception formatted by DorrorioClientExceptionFactory.
    DorrorioClientException exception = assertThrows(DorrorioClientException.class,
        () -> publisher.publish(" ", new Page("Home", 3)));
    assertEquals("Ingestion error. Code: MISSING_KEY. Message: A message needs a non-blank key",
        exception.getMessage());
  }

  @Test
  void wrongOrBlankTokenFailsAuthentication() {
    // The server replies 401 with no body for any token other than "secret", blank included, and
    // both cases give the same fixed authentication message.
    for (String token : new String[] {"wrong", " "}) {
      DorrorioClientException exception = assertThrows(DorrorioClientException.class,
          () -> new RestPublisher<>(endpoint, token, httpRequester, "pages", Page.class)
              .send(new Page("Home", 3)));
      assertEquals("Authentication failed. Make sure that the given token is valid.",
          exception.getMessage());
    }
  }

  @Test
  void errorBodiesBecomeExceptionsWithTheirCodeAndMessage() {
    // "closed" is not an open channel, so the server sends 403 with a failure body, and its code
    // and message end up in the exception text.
    DorrorioClientException forbidden = assertThrows(DorrorioClientException.class,
        () -> new RestPublisher<>(endpoint, "secret", httpRequester, "closed", Page.class)
            .send(new Page("Home", 3)));
    assertEquals("Ingestion error. Code: CHANNEL_NOT_OPEN. Message: Channel closed is not open",
        forbidden.getMessage());
    // Writes only the byte '1', a JSON number, so the server finds no array and replies 400
    // INVALID_BODY.
    JsonWriter notAnArray = outputStream -> outputStream.write('1');
    DorrorioClientException badRequest = assertThrows(DorrorioClientException.class,
        () -> httpRequester.post(endpoint.resolve("/channels/pages/messages"), AUTHORIZATION,
            null, notAnArray));
    assertEquals("Ingestion error. Code: INVALID_BODY. Message: The body must be a JSON array",
        badRequest.getMessage());
  }

  @Test
  void otherStatusAndUnknownHostFail() {
    // The server answers 404 with no body for this path, and the exception carries only the status
    // and "Not Found".
    DorrorioClientException notFound = assertThrows(DorrorioClientException.class,
        () -> new RestPublisher<>(endpoint.resolve("/other"), "secret", httpRequester, "pages",
            Page.class).send(new Page("Home", 3)));
    assertEquals("Communication error. Response status: 404. Message: Not Found",
        notFound.getMessage());
    // Names under the reserved .invalid domain never resolve, so no connection is made and the
    // connection subtype is thrown.
    assertThrows(DorrorioClientConnectionException.class,
        () -> new RestPublisher<>(URI.create("http://unknown-host.invalid"), "secret",
            httpRequester, "pages", Page.class).send(new Page("Home", 3)));
  }

  @Test
  void writesMessagesWithAndWithoutEventTimePropertiesAndPayload() throws IOException {
    JsonWriterResolver<Page> resolver = new JsonWriterResolver<>(Page.class);
    // The event time is wrapped as {"long":5}, the properties become a JSON object, and the
    // payload is wrapped under the model class name.
    assertEquals("{\"key\":\"k\",\"action\":\"publish\",\"eventTime\":{\"long\":5},"
            + "\"properties\":{\"locale\":\"en\"},\"payload\":{\"" + Page.class.getName()
            + "\":{\"title\":null,\"views\":1}}}",
        write(resolver.resolveJsonWriter(Message.newPublishMessage("k", new Page(null, 1))
            .withEventTime(5L).withProperty("locale", "en").<Page>build())));
    // An unpublish message with nothing set writes a bare null for the event time and the payload,
    // and {} for the properties.
    assertEquals("{\"key\":\"k\",\"action\":\"unpublish\",\"eventTime\":null,\"properties\":{},"
            + "\"payload\":null}",
        write(resolver.resolveJsonWriter(Message.newUnpublishMessage("k").<Page>build())));
  }

  /**
   * Runs the writer into an in-memory buffer and decodes the bytes as UTF-8, so a writer that
   * closes its stream does no harm.
   */
  private static String write(JsonWriter jsonWriter) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    jsonWriter.writeJson(output);
    return output.toString(StandardCharsets.UTF_8);
  }

}
