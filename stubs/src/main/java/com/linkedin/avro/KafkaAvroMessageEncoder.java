// Stand-in for LinkedIn's Kafka Avro encoder (not served by any registry): the payload is a
// one-record Avro container, so a reader needs only DataFileStream.
package com.linkedin.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import kafka.message.Message;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.IndexedRecord;

public class KafkaAvroMessageEncoder {

    public Message toMessage(IndexedRecord record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataFileWriter<IndexedRecord> writer =
                 new DataFileWriter<IndexedRecord>(new GenericDatumWriter<IndexedRecord>(record.getSchema()))) {
            writer.create(record.getSchema(), out);
            writer.append(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Message(out.toByteArray());
    }
}
