/*
 * Each map call handles one request line on its own and keeps no state between calls except the
 * JobConf from configure. A call opens a consumer on the request's broker, assigns the one
 * partition, seeks to the stored offset and loops until its position reaches the end offset read
 * at the start. Every polled message is unpacked from its Avro container and appended to a writer
 * chosen by the UTC hour of the message timestamp, while KafkaETLCounts tallies it. The writers
 * are closed even on failure, and the updated request and counts file are written only after a
 * full read.
 */
package com.linkedin.batch.etl.kafka.mapred;

import com.linkedin.batch.etl.kafka.common.KafkaETLCounts;
import com.linkedin.batch.etl.kafka.common.KafkaETLRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.joda.time.format.DateTimeFormatter;

/**
 * The pull's mapper: each input line is one request. It reads the request's partition from its
 * offset up to the end found at the start and writes, in the task's output, the messages (each a
 * one-record Avro container) as Avro data files per hour of their timestamps, named
 * topic-hour-partition_offset.avro, the request with its new offset as the task's output line,
 * and the counts as counts-partition.avro.
 */
public class LinkedInKafkaETLJob extends MapReduceBase implements Mapper<LongWritable, Text, NullWritable, Text>
{
  /**
   * Four-digit year, then month, day and hour in two digits each, in UTC, so stamps of equal
   * length sort in time order.
   */
  public static final DateTimeFormatter FILE_DATE_FORMATTER = DateUtils.getDateTimeFormatter("YYYYMMddHH");

  private JobConf conf;

  @Override
  public void configure(JobConf conf) {
    this.conf = conf;
  }

  /**
   * Sets only the bootstrap server and byte-array deserializers, with no group id, so callers
   * assign partitions rather than subscribe; KafkaTopicOffsetSetup also uses it to query offsets.
   */
  public static KafkaConsumer<byte[], byte[]> createConsumer(URI broker) {
    Properties props = new Properties();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getHost() + ":" + broker.getPort());
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    return new KafkaConsumer<byte[], byte[]>(props);
  }

  @Override
  public void map(LongWritable key, Text line, OutputCollector<NullWritable, Text> output, Reporter reporter) throws IOException {
    KafkaETLRequest request = KafkaETLRequest.parse(line.toString());
    TopicPartition partition = new TopicPartition(request.getTopic(), request.getPartition());
    // Files go to the task's work output path, which the output committer moves into the job
    // output only when the task succeeds.
    Path dir = FileOutputFormat.getWorkOutputPath(conf);
    FileSystem fs = dir.getFileSystem(conf);
    // The name's tail holds the partition and the starting offset; for example, partition 0 from
    // offset 1 gives 0_1.avro, so the same hour's files from different runs or partitions get
    // different names.
    String rest = request.getPartition() + "_" + request.getOffset() + ".avro";
    // One open writer per hour stamp; a pull that spans an hour boundary writes one file per hour.
    Map<String, DataFileWriter<GenericRecord>> writers = new HashMap<String, DataFileWriter<GenericRecord>>();
    KafkaETLCounts counts = new KafkaETLCounts();

    try (KafkaConsumer<byte[], byte[]> consumer = createConsumer(request.getURI())) {
      consumer.assign(Collections.singletonList(partition));
      consumer.seek(partition, request.getOffset());
      // The end is fixed before reading, so messages that arrive during the pull wait for the next
      // run and the loop can finish.
      long end = consumer.endOffsets(Collections.singletonList(partition)).get(partition);
      // The loop is driven by the consumer position, not by what a poll returns; an empty poll
      // just tries again.
      while (consumer.position(partition) < end) {
        for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
          DataFileStream<GenericRecord> in = new DataFileStream<GenericRecord>(new ByteArrayInputStream(record.value()), new GenericDatumReader<GenericRecord>());
          String hour = FILE_DATE_FORMATTER.print(record.timestamp());
          DataFileWriter<GenericRecord> writer = writers.get(hour);
          if (writer == null) {
            writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>());
            // The file takes its schema from the first message of that hour, and later messages of
            // the hour are appended to it.
            writer.create(in.getSchema(), fs.create(new Path(dir, request.getTopic() + "-" + hour + "-" + rest)));
            writers.put(hour, writer);
          }
          for (GenericRecord datum : in) {
            writer.append(datum);
          }
          in.close();
          // One count per Kafka message, however many records its container holds.
          counts.count(request.getTopic(), request.getPartition(), record.timestamp());
        }
        // Reports progress after each poll, so a long pull is not killed as idle by the task
        // timeout.
        reporter.progress();
      }
      // Everything polled was written, so the next run starts after it.
      request.setOffset(consumer.position(partition));
    } finally {
      // Closing flushes each file's last block; it runs even when reading fails.
      for (DataFileWriter<GenericRecord> writer : writers.values()) {
        writer.close();
      }
    }
    // The request with its new offset, in the form parse reads back, so the next run starts where
    // this one stopped.
    output.collect(NullWritable.get(), new Text(request.toString()));
    // Named counts-partition.avro; writeCounts writes nothing when no message was read.
    counts.writeCounts(fs, new Path(dir, KafkaETLCounts.COUNTS_PREFIX + "-" + request.getPartition() + ".avro"));
  }
}
