/*
 * Serializes a Message envelope as one JSON object with key, action, eventTime, properties and
 * payload, and nests the payload produced by a separate JsonWriter. The nullable eventTime and
 * payload follow Avro's JSON union encoding: null is written plainly, and a value is wrapped in an
 * object keyed by its type, {"long": 123} for the time and the payload class's fully qualified
 * name for the payload. The payload writer's output is buffered and then spliced in raw, so the
 * generator does not re-check it.
 */
package dev.dorrorio.clients.ingestion.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.dorrorio.clients.ingestion.publisher.JsonWriter;
import dev.dorrorio.clients.ingestion.publisher.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MessageJsonWriter<T> implements JsonWriter {

  private static final String EVENT_TIME_JSON_KEY = "eventTime";
  private static final String PAYLOAD_JSON_KEY = "payload";

  private final Class<T> payloadClass;
  private final Message<T> message;
  private final JsonWriter payloadJsonWriter;

  public MessageJsonWriter(Message<T> message, Class<T> payloadClass, JsonWriter payloadJsonWriter) {
    this.message = message;
    this.payloadClass = payloadClass;
    this.payloadJsonWriter = payloadJsonWriter;
  }

  @Override
  public void writeJson(OutputStream outputStream) throws IOException {
    JsonFactory factory = new JsonFactory(new ObjectMapper());
    // Closing the generator also closes the given output stream, since the factory keeps Jackson's
    // default auto-close setting.
    try (JsonGenerator jsonGenerator = factory.createGenerator(outputStream)) {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeStringField("key", message.getKey());
      jsonGenerator.writeStringField("action", message.getAction());
      writeEventTime(jsonGenerator, message.getEventTime());
      writeProperties(jsonGenerator, message.getProperties());
      writePayload(jsonGenerator, message.getPayload());
      jsonGenerator.writeEndObject();
      jsonGenerator.flush();
    }
  }

  private void writePayload(JsonGenerator jsonGenerator, T payload) throws IOException {
    if (payload != null) {
      jsonGenerator.writeObjectFieldStart(PAYLOAD_JSON_KEY);
      jsonGenerator.writeFieldName(payloadClass.getName());
      // writeRaw emits no separator, so the colon between the class-name key and the raw payload
      // value must be written by hand.
      jsonGenerator.writeRaw(":");
      writePayloadValue(jsonGenerator);
      jsonGenerator.writeEndObject();
    } else {
      jsonGenerator.writeNullField(PAYLOAD_JSON_KEY);
    }
  }

  private void writePayloadValue(JsonGenerator jsonGenerator) throws IOException {
    ByteArrayOutputStream payloadOutput = new ByteArrayOutputStream();
    payloadJsonWriter.writeJson(payloadOutput);
    jsonGenerator.writeRaw(new String(payloadOutput.toByteArray(), StandardCharsets.UTF_8));
  }

  private void writeProperties(JsonGenerator jsonGenerator, Map<String, String> properties) throws IOException {
    jsonGenerator.writeObjectFieldStart("properties");
    // Properties are written as string fields in map iteration order; an empty map gives
    // "properties":{}.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
    }
    jsonGenerator.writeEndObject();
  }

  private void writeEventTime(JsonGenerator jsonGenerator, Long eventTime) throws IOException {
    if (eventTime != null) {
      jsonGenerator.writeObjectFieldStart(EVENT_TIME_JSON_KEY);
      jsonGenerator.writeNumberField("long", eventTime);
      jsonGenerator.writeEndObject();
    } else {
      jsonGenerator.writeNullField(EVENT_TIME_JSON_KEY);
    }
  }

}
