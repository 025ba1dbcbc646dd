package dev.dorrorio.clients.ingestion.publisher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body as JSON.
 */
public interface JsonWriter {

  /**
   * Writes the JSON to the given stream.
   *
   * @param outputStream the stream the JSON is written to
   * @throws IOException if the JSON can not be written
   */
  void writeJson(OutputStream outputStream) throws IOException;

}
