// Stand-in for the old Kafka 0.7 producer API (not served by any registry): hands on to kafka-clients.
package kafka.producer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import kafka.message.ByteBufferMessageSet;
import kafka.message.Message;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaProducer {
    private final org.apache.kafka.clients.producer.KafkaProducer<byte[], byte[]> producer;

    public KafkaProducer(String host, int port, int bufferSize, int connectTimeoutMs, int reconnectIntervalMs) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, host + ":" + port);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.ACKS_CONFIG, "all");
        props.put(ProducerConfig.SEND_BUFFER_CONFIG, bufferSize);
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, bufferSize);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 0);
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, connectTimeoutMs);
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, connectTimeoutMs);
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, connectTimeoutMs);
        props.put(ProducerConfig.RECONNECT_BACKOFF_MS_CONFIG, reconnectIntervalMs);
        this.producer = new org.apache.kafka.clients.producer.KafkaProducer<byte[], byte[]>(props);
    }

    /**
     * Sends each message's payload as one record with no key, and returns once the broker has
     * acknowledged them all.
     */
    public void send(String topic, ByteBufferMessageSet messages) {
        List<Future<RecordMetadata>> results = new ArrayList<Future<RecordMetadata>>();
        // This stub iterates the set as Message objects and reads each payload as a byte array,
        // whereas in Kafka 0.7 a ByteBufferMessageSet iterates as MessageAndOffset and
        // Message.payload() returns a ByteBuffer.
        for (Message message : messages) {
            results.add(producer.send(new ProducerRecord<byte[], byte[]>(topic, null, message.payload())));
        }
        producer.flush();
        try {
            for (Future<RecordMetadata> result : results) {
                result.get();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to send to topic " + topic, e);
        }
    }

    public void close() {
        producer.close();
    }
}
