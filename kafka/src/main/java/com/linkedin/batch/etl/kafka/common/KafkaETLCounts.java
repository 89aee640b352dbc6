package com.linkedin.batch.etl.kafka.common;

import com.linkedin.avro.KafkaAvroMessageEncoder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kafka.message.ByteBufferMessageSet;
import kafka.message.Message;
import kafka.producer.KafkaProducer;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Messages pulled per topic, partition and hour (start of the hour in millis, UTC), with the
 * newest message timestamp. The pull writes them as Avro files named counts-*; after a run they
 * are posted, with the tier, to the tracking topic.
 */
public class KafkaETLCounts
{
  public static final String COUNTS_PREFIX = "counts";
  public static final String TRACKING_TOPIC = "KafkaETLCounts";
  public static final Schema SCHEMA = new Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"KafkaETLCount\",\"namespace\":\"com.linkedin.batch.etl.kafka\",\"fields\":["
      + "{\"name\":\"tier\",\"type\":[\"null\",\"string\"],\"default\":null},{\"name\":\"topic\",\"type\":\"string\"},"
      + "{\"name\":\"partition\",\"type\":\"int\"},{\"name\":\"hour\",\"type\":\"long\"},"
      + "{\"name\":\"count\",\"type\":\"long\"},{\"name\":\"lastTimestamp\",\"type\":\"long\"}]}");
  private static final long HOUR_MS = 3600 * 1000L;

  private final Map<String, GenericRecord> counts = new LinkedHashMap<String, GenericRecord>();

  /** Counts one message of the partition with the given timestamp. */
  public void count(String topic, int partition, long timestamp) {
    long hour = timestamp - timestamp % HOUR_MS;
    GenericRecord count = counts.get(key(topic, partition, hour));
    if (count == null) {
      count = new GenericData.Record(SCHEMA);
      count.put("topic", topic);
      count.put("partition", partition);
      count.put("hour", hour);
      count.put("count", 0L);
      count.put("lastTimestamp", timestamp);
      counts.put(key(topic, partition, hour), count);
    }
    count.put("count", (Long) count.get("count") + 1);
    count.put("lastTimestamp", Math.max((Long) count.get("lastTimestamp"), timestamp));
  }

  private static String key(Object topic, Object partition, Object hour) {
    return topic + "/" + partition + "/" + hour;
  }

  /** Writes the counts to the file, when there are any. */
  public void writeCounts(FileSystem fs, Path file) throws IOException {
    if (counts.isEmpty()) {
      return;
    }
    DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(SCHEMA));
    writer.create(SCHEMA, fs.create(file));
    for (GenericRecord count : counts.values()) {
      writer.append(count);
    }
    writer.close();
  }

  /** Reads the counts-* files of the directory; returns how many count records it read (0 for a missing directory). */
  public int loadCountsFromDir(Configuration conf, Path dir) throws IOException {
    FileSystem fs = dir.getFileSystem(conf);
    FileStatus[] statuses = fs.listStatus(dir);
    int read = 0;
    for (int i = 0; statuses != null && i < statuses.length; i++) {
      if (!statuses[i].getPath().getName().startsWith(COUNTS_PREFIX)) {
        continue;
      }
      DataFileStream<GenericRecord> in = new DataFileStream<GenericRecord>(fs.open(statuses[i].getPath()), new GenericDatumReader<GenericRecord>());
      for (GenericRecord count : in) {
        counts.put(key(count.get("topic"), count.get("partition"), count.get("hour")), count);
        read++;
      }
      in.close();
    }
    return read;
  }

  /** The newest message timestamp counted, or -1 when there is none. */
  public long getLastTimestamp() {
    long last = -1;
    for (GenericRecord count : counts.values()) {
      last = Math.max(last, (Long) count.get("lastTimestamp"));
    }
    return last;
  }

  /** Sends each count, tagged with the tier, as an Avro message to the tracking topic through the first broker. */
  public void postTrackingCountToKafka(String tier, List<URI> brokerUris) {
    URI broker = brokerUris.get(0);
    KafkaProducer producer = new KafkaProducer(broker.getHost(), broker.getPort(), 64 * 1024, 30000, 1000);
    KafkaAvroMessageEncoder encoder = new KafkaAvroMessageEncoder();
    List<Message> messages = new ArrayList<Message>();
    for (GenericRecord count : counts.values()) {
      count.put("tier", tier);
      messages.add(encoder.toMessage(count));
    }
    try {
      producer.send(TRACKING_TOPIC, new ByteBufferMessageSet(messages));
    } finally {
      producer.close();
    }
  }
}
