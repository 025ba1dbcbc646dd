package dev.dorrorio.clients.ingestion.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.dorrorio.clients.ingestion.publisher.JsonWriter;
import dev.dorrorio.clients.ingestion.publisher.Message;

/**
 * Chooses the writer for a model: a JsonNode is written as it is, any other model as Avro JSON.
 */
class JsonWriterResolver<T> {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final Class<T> modelClass;

  JsonWriterResolver(Class<T> modelClass) {
    this.modelClass = modelClass;
  }

  JsonWriter resolveJsonWriter(T data) {
    if (modelClass.equals(JsonNode.class)) {
      return outputStream -> OBJECT_MAPPER.writeValue(outputStream, data);
    }
    return new AvroJsonWriter<>(data, modelClass);
  }

  JsonWriter resolveJsonWriter(Message<T> message) {
    return new MessageJsonWriter<>(message, modelClass, resolveJsonWriter(message.getPayload()));
  }

}
