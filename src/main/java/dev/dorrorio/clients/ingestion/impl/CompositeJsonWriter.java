package dev.dorrorio.clients.ingestion.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import dev.dorrorio.clients.ingestion.publisher.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the JSON of several writers as one JSON array, in list order.
 */
public class CompositeJsonWriter implements JsonWriter {

  private final List<JsonWriter> jsonWriters;

  public CompositeJsonWriter(List<JsonWriter> jsonWriters) {
    this.jsonWriters = jsonWriters;
  }

  @Override
  public void writeJson(OutputStream outputStream) throws IOException {
    try (JsonGenerator jsonGenerator = new JsonFactory().createGenerator(outputStream)) {
      jsonGenerator.writeStartArray();
      for (JsonWriter jsonWriter : jsonWriters) {
        // Each writer gets its own buffer, since a writer may close the stream it is given.
        ByteArrayOutputStream itemOutput = new ByteArrayOutputStream();
        jsonWriter.writeJson(itemOutput);
        jsonGenerator.writeRawValue(new String(itemOutput.toByteArray(), StandardCharsets.UTF_8));
      }
      jsonGenerator.writeEndArray();
    }
  }

}
