/*
 * Sends job output to a Kafka topic instead of files: each key/value pair becomes an Avro record
 * of two byte fields, encoded as a Kafka message and buffered. The record writer sends a batch
 * whenever the buffered size passes half the configured buffer, and close sends what remains and
 * shuts the producer. Server, topic and producer settings come from kafka.output properties in the
 * JobConf.
 */
package com.linkedin.batch.serialization;

import com.linkedin.avro.KafkaAvroMessageEncoder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kafka.message.ByteBufferMessageSet;
import kafka.message.Message;
import kafka.producer.KafkaProducer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Progressable;

public class KafkaOutputFormat extends SequenceFileOutputFormat<BytesWritable, BytesWritable> {

  /**
   * Record with two bytes fields, key and value, into which each output pair is copied.
   */
  public static final Schema SCHEMA$ = Schema.parse("{\"type\":\"record\",\"name\":\"TestAvroMessage\",\"namespace\":\"com.linkedin.avro.generated\",\"fields\":[{\"name\":\"key\",\"type\":\"bytes\"},{\"name\":\"value\",\"type\":\"bytes\"}]}");

  public KafkaOutputFormat() {
  }

  public Schema getSchema() {
    return SCHEMA$;
  }

  public RecordWriter<BytesWritable, BytesWritable> getRecordWriter(FileSystem ignored, final JobConf job,
                                                                    String name, Progressable progress) throws IOException {


    String server = job.get("kafka.output.server");
    String topic = job.get("kafka.output.topic");
    // Defaults are timeout 10000, interval 100 and buffer 1048576 bytes; server and topic have no
    // default and must be non-empty.
    int timeout = job.getInt("kafka.output.timeout", 10000);
    int interval = job.getInt("kafka.output.interval", 100);
    int buffsize = job.getInt("kafka.output.buffsize", 1024*1024);
    final KafkaProducer producer;

    if (server == null || server.isEmpty())
      throw new IllegalArgumentException("Missing required parameter kafka.output.server");
    if (topic == null || topic.isEmpty())
      throw new IllegalArgumentException("Missing required parameter kafka.output.topic");

    try {
      URI url = new URI(server);
      // Only the host and port of the server URI are used.
      producer = new KafkaProducer(url.getHost(), url.getPort(), buffsize, timeout, interval);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid kafka.output.server " + server, e);
    }

    return new RecordWriter<BytesWritable, BytesWritable>() {
      public List<Message> msgList = new ArrayList<Message>();
      int totalSize = 0;
      // Batches are sent at half the producer buffer, which is 524288 bytes with the default
      // 1048576.
      final int bufSize = buffsize/2;

      @Override
      public void write(BytesWritable key, BytesWritable value) throws IOException {

        Schema schema = getSchema();
        GenericData.Record r = new GenericData.Record(schema);

        // Wraps only the first getLength bytes, since a BytesWritable's backing array can be
        // longer than its contents.
        r.put("key", ByteBuffer.wrap(key.getBytes(), 0, key.getLength()));
        r.put("value", ByteBuffer.wrap(value.getBytes(), 0, value.getLength()));

        KafkaAvroMessageEncoder encoder = new KafkaAvroMessageEncoder();

        Message msg = encoder.toMessage(r);
        msgList.add(msg);
        totalSize += msg.size();

        // The check comes after adding, so a sent batch can exceed bufSize by up to one message.
        if(totalSize > bufSize) {
          ByteBufferMessageSet msgSet = new ByteBufferMessageSet(msgList);
          producer.send(topic, msgSet);
          msgList.clear();
          totalSize = 0;
        }
      }

      @Override
      public void close(Reporter ignored) throws IOException {
        try {
          if(msgList.size() > 0) {
            ByteBufferMessageSet msgSet = new ByteBufferMessageSet(msgList);
            producer.send(topic, msgSet);
            msgList.clear();
            totalSize = 0;
          }
        } finally {
          producer.close();
        }
      }
    };
  }

}
