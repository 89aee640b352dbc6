package com.linkedin.batch;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Test helper: an in-process ZooKeeper and a Kafka broker in ZooKeeper mode, both on loopback
 * ports chosen by the system.
 */
public class KafkaTestServers {

    private final ServerCnxnFactory zkFactory;
    private final KafkaServer broker;
    public final String zkConnect;
    public final int brokerPort;

    public KafkaTestServers(File dir) throws Exception {
        File zkDir = new File(dir, "zookeeper");
        zkDir.mkdirs();
        ZooKeeperServer zks = new ZooKeeperServer(zkDir, zkDir, 500);
        // Port 0 lets the system choose a free port, which is read back into zkConnect. At most
        // 100 client connections are accepted.
        zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        zkFactory.startup(zks);
        zkConnect = "127.0.0.1:" + zkFactory.getLocalPort();

        Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("zookeeper.connect", zkConnect);
        props.put("listeners", "PLAINTEXT://127.0.0.1:0");
        props.put("log.dirs", new File(dir, "kafka-logs").getPath());
        // With a single broker, the offsets topic can have only one replica.
        props.put("offsets.topic.replication.factor", "1");
        broker = new KafkaServer(new KafkaConfig(props), Time.SYSTEM, scala.Option.empty(), false);
        broker.startup();
        // The listener asked for port 0, so the bound port is known only after startup.
        brokerPort = broker.boundPort(ListenerName.normalised("PLAINTEXT"));
    }

    public void close() {
        broker.shutdown();
        // Waits for the broker to stop completely before ZooKeeper, which the broker talks to, is
        // shut down.
        broker.awaitShutdown();
        zkFactory.shutdown();
    }
}
