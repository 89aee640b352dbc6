package com.linkedin.batch.etl.kafka.common;

import java.net.URI;

/**
 * One partition of a topic to pull: its leader broker, and the offset to start from (-1 when
 * none is known yet). Written to and read from the setup and offset files as one line.
 */
public class KafkaETLRequest
{
  private final String topic;
  private final URI uri;
  private final int partition;
  private long offset = -1;

  public KafkaETLRequest(String topic, URI uri, int partition) {
    this.topic = topic;
    this.uri = uri;
    this.partition = partition;
  }

  public String getTopic() { return topic; }
  public URI getURI() { return uri; }
  public int getPartition() { return partition; }
  public long getOffset() { return offset; }
  public void setOffset(long offset) { this.offset = offset; }

  /** "topic uri partition offset" */
  @Override
  public String toString() {
    return topic + " " + uri + " " + partition + " " + offset;
  }

  public static KafkaETLRequest parse(String line) {
    String[] fields = line.trim().split(" ");
    KafkaETLRequest request = new KafkaETLRequest(fields[0], URI.create(fields[1]), Integer.parseInt(fields[2]));
    request.setOffset(Long.parseLong(fields[3]));
    return request;
  }
}
