/*
 * Stand-in for the ingestion service, which is outside this project. It serves
 * POST /channels/{channel}/messages on 127.0.0.1 to the tests, the example and a person trying the
 * library, and answers from what it receives.
 */
package dev.dorrorio.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in ingestion server; {@code main(port, token, channel...)} runs it until it is killed.
 */
public final class StubIngestionServer {

  private static final Pattern MESSAGES_PATH = Pattern.compile("/channels/([^/]+)/messages");
  private static final String SCHEMA_NAME_PARAM = "schema-name=";
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final String token;
  private final Set<String> channels;

  private StubIngestionServer(String token, Set<String> channels) {
    this.token = token;
    this.channels = channels;
  }

  /**
   * Starts the stand-in on 127.0.0.1 and the given port, 0 for any free one.
   */
  public static HttpServer start(int port, String token, String... channels) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new StubIngestionServer(token, Set.of(channels))::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1],
        Arrays.copyOfRange(args, 2, args.length));
    System.out.printf("Stand-in ingestion service on http://127.0.0.1:%d%n",
        server.getAddress().getPort());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Matcher matcher = MESSAGES_PATH.matcher(exchange.getRequestURI().getPath());
      if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
        exchange.sendResponseHeaders(404, -1);
      } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.sendResponseHeaders(401, -1);
      } else if (!channels.contains(matcher.group(1))) {
        respond(exchange, 403, failure("CHANNEL_NOT_OPEN",
            String.format("Channel %s is not open", matcher.group(1))));
      } else {
        handleItems(exchange);
      }
    } catch (RuntimeException e) {
      respond(exchange, 500, failure("INTERNAL_ERROR", String.valueOf(e)));
    } finally {
      exchange.close();
    }
  }

  private static void handleItems(HttpExchange exchange) throws IOException {
    JsonNode items;
    try {
      items = OBJECT_MAPPER.readTree(exchange.getRequestBody());
    } catch (JsonProcessingException e) {
      items = null;
    }
    if (items == null || !items.isArray()) {
      respond(exchange, 400, failure("INVALID_BODY", "The body must be a JSON array"));
      return;
    }
    String schemaName = schemaName(exchange.getRequestURI().getRawQuery());
    boolean messages = schemaName != null && schemaName.endsWith("IngestionMessage");
    ArrayNode results = OBJECT_MAPPER.createArrayNode();
    for (JsonNode item : items) {
      results.add(messages ? messageResult(item) : objectResult(item, schemaName));
    }
    respond(exchange, 202, results);
  }

  private static JsonNode messageResult(JsonNode item) {
    String key = item.path("key").textValue();
    String action = item.path("action").textValue();
    if (key == null || key.isBlank()) {
      return result("failure", failure("MISSING_KEY", "A message needs a non-blank key"));
    }
    if (!"publish".equals(action) && !"unpublish".equals(action)) {
      return result("failure", failure("INVALID_ACTION",
          String.format("Action %s is neither publish nor unpublish", action)));
    }
    return success(String.format("%s accepted for key %s", action, key));
  }

  private static JsonNode objectResult(JsonNode item, String schemaName) {
    if (!item.isObject()) {
      return result("failure", failure("NOT_AN_OBJECT",
          String.format("Item %s is not a JSON object", item)));
    }
    return success(String.format("Accepted %s as %s", item,
        schemaName == null ? "plain JSON" : schemaName));
  }

  private static String schemaName(String rawQuery) {
    if (rawQuery != null) {
      for (String param : rawQuery.split("&")) {
        if (param.startsWith(SCHEMA_NAME_PARAM)) {
          return URLDecoder.decode(param.substring(SCHEMA_NAME_PARAM.length()),
              StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  private static JsonNode success(String message) {
    return result("success", OBJECT_MAPPER.createObjectNode().put("message", message));
  }

  private static JsonNode failure(String errorCode, String errorMessage) {
    return OBJECT_MAPPER.createObjectNode()
        .put("errorCode", errorCode)
        .put("errorMessage", errorMessage);
  }

  private static JsonNode result(String outcome, JsonNode value) {
    ObjectNode result = OBJECT_MAPPER.createObjectNode();
    result.set(outcome, value);
    return result;
  }

  private static void respond(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

}
