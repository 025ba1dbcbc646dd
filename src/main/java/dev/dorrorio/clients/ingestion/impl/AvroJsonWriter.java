/*
 * Writes one object as Avro JSON, deriving the schema by reflection with ReflectData.AllowNull so
 * that fields may be null. The schema comes from the data's runtime class and the datum writer
 * from the declared class. The encoder buffers output, so it is flushed at the end, and the stream
 * is left open for the caller.
 */
package dev.dorrorio.clients.ingestion.impl;

import dev.dorrorio.clients.ingestion.publisher.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;

public class AvroJsonWriter<T> implements JsonWriter {

	private final T data;
	private final Class<T> dataClazz;

	public AvroJsonWriter(T data, Class<T> dataClazz) {
		this.data = data;
		this.dataClazz = dataClazz;
	}

	@Override
	public void writeJson(OutputStream outputStream) throws IOException {
    Schema schema = ReflectData.AllowNull.get().getSchema(data.getClass());
		DatumWriter<T> writer = new ReflectDatumWriter<>(dataClazz, ReflectData.AllowNull.get());
    Encoder jsonEncoder = EncoderFactory.get()
        .jsonEncoder(schema, outputStream);
		writer.write(data, jsonEncoder);
		jsonEncoder.flush();
	}

}
