/*
 * Tests KafkaOutputFormat against a local broker from KafkaTestServers. The first test writes ten
 * int32-keyed JSON records to a sequence file and runs an IdentityMapper map-only job whose output
 * format sends them to the topic rows. It then consumes partition 0 from the start and unwraps
 * each message as a one-record Avro container with key and value byte fields. It decodes those
 * bytes with the same JSON schemas and compares the result with what was written. The second test
 * checks the exact error text when the server or topic setting is absent.
 */
package com.linkedin.batch.serialization;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.batch.JsonFiles;
import com.linkedin.batch.KafkaTestServers;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voldemort.serialization.json.JsonTypeSerializer;

public class KafkaOutputFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies the bytes from position to limit through a duplicate, so the record's buffer is left
     * as it was and the same field can be read again; the loop reads value twice.
     */
    private static byte[] bytes(GenericRecord r, String field) {
        ByteBuffer b = ((ByteBuffer) r.get(field)).duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    @Test
    public void mapOnlyJobSendsEveryRecordToTheTopic() throws Exception {
        String keySchema = "'int32'", valueSchema = "{'id':'int32', 'name':'string'}";
        // Ten pairs laid out flat as key, value, key, value, the form JsonFiles.write takes after
        // the two schemas.
        Object[] pairs = new Object[20];
        Map<Object, Object> expected = new HashMap<Object, Object>();
        for (int i = 0; i < 10; i++) {   // names get shorter, so a reused buffer keeps stale bytes
            // Name lengths run from 20 characters at i=0 down to 2 at i=9.
            expected.put(i, record("id", i, "name", "n".repeat(20 - 2 * i)));
            pairs[2 * i] = i;
            pairs[2 * i + 1] = expected.get(i);
        }
        JsonFiles.write(tmp.getRoot() + "/in/rows.seq", keySchema, valueSchema, pairs);
        // Starts the test broker under a fresh folder; the finally block closes it even when the
        // job or an assertion fails.
        KafkaTestServers servers = new KafkaTestServers(tmp.newFolder("kafka"));
        try {
            JobConf conf = new JobConf();
            conf.setMapperClass(IdentityMapper.class);
            conf.setNumReduceTasks(0);
            conf.setInputFormat(JsonSequenceFileInputFormat.class);
            conf.setOutputFormat(KafkaOutputFormat.class);
            FileInputFormat.setInputPaths(conf, new Path(tmp.getRoot() + "/in"));
            FileOutputFormat.setOutputPath(conf, new Path(tmp.getRoot() + "/out"));
            conf.set("kafka.output.server", "tcp://127.0.0.1:" + servers.brokerPort);
            conf.set("kafka.output.topic", "rows");
            // A small buffer forces several sends within the one map task, which is where bytes
            // left over from a longer earlier record would show.
            conf.setInt("kafka.output.buffsize", 2000);   // a few messages a batch
            JobClient.runJob(conf);

            Properties props = new Properties();
            props.put("bootstrap.servers", "127.0.0.1:" + servers.brokerPort);
            props.put("key.deserializer", ByteArrayDeserializer.class.getName());
            props.put("value.deserializer", ByteArrayDeserializer.class.getName());
            // Decoders for the same schemas the records were written with, turning each message's
            // key and value bytes back into objects.
            JsonTypeSerializer keys = new JsonTypeSerializer(keySchema), values = new JsonTypeSerializer(valueSchema);
            Map<Object, Object> seen = new HashMap<Object, Object>();
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(props)) {
                TopicPartition partition = new TopicPartition("rows", 0);
                consumer.assign(Collections.singletonList(partition));
                // Assigning the partition directly needs no consumer group, and seeking to the
                // beginning reads every message the job sent.
                consumer.seekToBeginning(Collections.singletonList(partition));
                // Polls until all ten keys are seen or 20 seconds pass; on timeout the map
                // comparison below fails rather than the loop running on.
                long deadline = System.currentTimeMillis() + 20000;
                while (seen.size() < 10 && System.currentTimeMillis() < deadline)
                    for (ConsumerRecord<byte[], byte[]> message : consumer.poll(Duration.ofMillis(500))) {
                        // Each message value is an Avro container holding one record with key and
                        // value byte fields; only its first record is read.
                        DataFileStream<GenericRecord> avro = new DataFileStream<GenericRecord>(
                            new ByteArrayInputStream(message.value()), new GenericDatumReader<GenericRecord>());
                        GenericRecord r = avro.next();
                        Object key = keys.toObject(bytes(r, "key"));
                        seen.put(key, values.toObject(bytes(r, "value")));
                        // only the record's own bytes, not the rest of the reused buffer
                        assertArrayEquals(values.toBytes(seen.get(key)), bytes(r, "value"));
                    }
            }
            // Keys collapse repeats, so a resent message changes nothing, while a missing or
            // wrongly decoded record fails here.
            assertEquals(expected, seen);
        } finally {
            servers.close();
        }
    }

    @Test
    public void missingServerOrTopicFailsWithTheFormatsMessage() throws Exception {
        JobConf conf = new JobConf();
        for (String missing : new String[] {"kafka.output.server", "kafka.output.topic"}) {
            try {
                // Only the configuration matters for these checks, so the other arguments are
                // null.
                new KafkaOutputFormat().getRecordWriter(null, conf, "part-00000", null);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Missing required parameter " + missing, e.getMessage());
            }
            // Setting the key lets the next pass get past it: the first pass expects the server
            // message, the second the topic message.
            conf.set(missing, "tcp://127.0.0.1:9");
        }
    }
}
