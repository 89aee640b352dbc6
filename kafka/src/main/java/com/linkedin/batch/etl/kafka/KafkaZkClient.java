/*
 * Wraps one ZooKeeper session opened from kafka.zookeeper.connect and parses the broker registry's
 * JSON nodes through a shared Jackson ObjectMapper. getRequest ties the reads together: it checks
 * that the topic node exists and builds the broker id to URI map. It then walks the partition
 * numbers in the topic node's partitions object and reads each partition's state to find its
 * leader. It makes one KafkaETLRequest per partition, leaving the offset at its default of -1.
 */
package com.linkedin.batch.etl.kafka;

import azkaban.common.utils.Props;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.linkedin.batch.etl.kafka.common.KafkaETLRequest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Reads the topics, their partitions' leaders and the brokers that the Kafka brokers register in
 * ZooKeeper (kafka.zookeeper.connect).
 */
public class KafkaZkClient
{
  public static final String ZK_CONNECT = "kafka.zookeeper.connect";

  private final ZooKeeper zk;
  private final ObjectMapper mapper = new ObjectMapper();

  public KafkaZkClient(Props props) throws IOException, InterruptedException {
    final CountDownLatch connected = new CountDownLatch(1);
    zk = new ZooKeeper(props.getString(ZK_CONNECT), 30000, event -> {
      if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
        connected.countDown();
      }
    });
    // Blocks the constructor until the watcher sees SyncConnected, so every method runs on a
    // connected session.
    connected.await();
  }

  public List<String> getTopics() throws KeeperException, InterruptedException {
    return zk.getChildren("/brokers/topics", false);
  }

  public List<String> getTopics(Collection<String> blacklist) throws KeeperException, InterruptedException {
    List<String> topics = getTopics();
    // removeAll drops every occurrence of each blacklisted name; blacklisted names that are not
    // topics are ignored.
    topics.removeAll(blacklist);
    return topics;
  }

  /** One request per partition of the topic, at its leader; none for a topic that does not exist. */
  public List<KafkaETLRequest> getRequest(String topic) throws KeeperException, InterruptedException, IOException {
    List<KafkaETLRequest> requests = new ArrayList<KafkaETLRequest>();
    String topicPath = "/brokers/topics/" + topic;
    if (zk.exists(topicPath, false) == null) {
      return requests;
    }
    Map<Integer, URI> brokers = getBrokersToUriMap();
    // The field names of the partitions object are the partition numbers as strings, for example
    // "0" and "1" for a two-partition topic.
    Iterator<String> partitions = read(topicPath).get("partitions").fieldNames();
    while (partitions.hasNext()) {
      String partition = partitions.next();
      // The state node's leader field is the id of the broker that leads the partition, looked up
      // in the broker map below.
      int leader = read(topicPath + "/partitions/" + partition + "/state").get("leader").asInt();
      requests.add(new KafkaETLRequest(topic, brokers.get(leader), Integer.parseInt(partition)));
    }
    return requests;
  }

  /** Broker id to tcp://host:port. */
  public Map<Integer, URI> getBrokersToUriMap() throws KeeperException, InterruptedException, IOException {
    // A TreeMap keeps the brokers in ascending id order.
    Map<Integer, URI> brokers = new TreeMap<Integer, URI>();
    for (String id : zk.getChildren("/brokers/ids", false)) {
      JsonNode broker = read("/brokers/ids/" + id);
      brokers.put(Integer.parseInt(id), URI.create("tcp://" + broker.get("host").asText() + ":" + broker.get("port").asInt()));
    }
    return brokers;
  }

  private JsonNode read(String path) throws KeeperException, InterruptedException, IOException {
    // Parses the node's data as JSON; the node's Stat is not needed, hence null.
    return mapper.readTree(zk.getData(path, false, null));
  }
}
