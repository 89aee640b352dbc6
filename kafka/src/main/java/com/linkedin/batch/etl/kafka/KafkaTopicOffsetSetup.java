package com.linkedin.batch.etl.kafka;

import com.linkedin.batch.etl.kafka.common.KafkaETLRequest;
import com.linkedin.batch.etl.kafka.mapred.LinkedInKafkaETLJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kafka.api.OffsetRequest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

/**
 * Sets the offsets a topic's pull starts from: those the last pull wrote, else the earliest the
 * broker holds.
 */
public class KafkaTopicOffsetSetup
{
  public static final String OFFSET_PREFIX = "part-";
  private final String topic;
  private final List<KafkaETLRequest> requests;

  public KafkaTopicOffsetSetup(String topic, List<KafkaETLRequest> requests) {
    this.topic = topic;
    this.requests = requests;
  }

  /** Reads the offsets in the last pull's output (its part-* files) into the requests of the same partitions; returns how many it read. */
  public int retrieveOldOffsets(Configuration conf, Path outputPath) throws IOException {
    FileSystem fs = outputPath.getFileSystem(conf);
    int read = 0;
    for (FileStatus status : fs.listStatus(outputPath, path -> path.getName().startsWith(OFFSET_PREFIX))) {
      BufferedReader in = new BufferedReader(new InputStreamReader(fs.open(status.getPath()), StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine(), read++) {
        KafkaETLRequest old = KafkaETLRequest.parse(line);
        for (KafkaETLRequest request : requests) {
          if (request.getPartition() == old.getPartition()) {
            request.setOffset(old.getOffset());
          }
        }
      }
      in.close();
    }
    return read;
  }

  /** Writes the requests, one a line, as the pull's input; a request without an old offset starts at the earliest one. */
  public void writeSetupFiles(Configuration conf, Path setupPath) throws IOException {
    Map<TopicPartition, Long> earliest = offsetsAt(OffsetRequest.EARLIEST_TIME());
    PrintWriter out = new PrintWriter(new OutputStreamWriter(setupPath.getFileSystem(conf).create(new Path(setupPath, "requests")), StandardCharsets.UTF_8));
    for (KafkaETLRequest request : requests) {
      if (request.getOffset() < 0) {
        request.setOffset(earliest.get(new TopicPartition(topic, request.getPartition())));
      }
      out.println(request);
    }
    out.close();
  }

  /** The messages between each request's offset and the offset at time: OffsetRequest.LATEST_TIME() (the end) or EARLIEST_TIME(). */
  public long estimateExtractionSize(long time) {
    Map<TopicPartition, Long> offsets = offsetsAt(time);
    long size = 0;
    for (KafkaETLRequest request : requests) {
      size += Math.max(0, offsets.get(new TopicPartition(topic, request.getPartition())) - request.getOffset());
    }
    return size;
  }

  private Map<TopicPartition, Long> offsetsAt(long time) {
    List<TopicPartition> partitions = new ArrayList<TopicPartition>();
    for (KafkaETLRequest request : requests) {
      partitions.add(new TopicPartition(topic, request.getPartition()));
    }
    try (KafkaConsumer<byte[], byte[]> consumer = LinkedInKafkaETLJob.createConsumer(requests.get(0).getURI())) {
      return time == OffsetRequest.EARLIEST_TIME() ? consumer.beginningOffsets(partitions) : consumer.endOffsets(partitions);
    }
  }
}
