/*
 * Runs the whole Kafka ETL job end to end through JobRunner, against a local broker and a one-node
 * MiniDFSCluster that start once for the class. start writes a site file that makes every new
 * Configuration default to that HDFS. send publishes Avro events through the old producer, and
 * read and ns collect every Avro file's records under a path and return their n fields sorted. The
 * first test pulls three topics twice and checks the blacklist, the priority list, the hourly
 * layout, the execution directories, the copy to a local remote.dir and the tracking counts. The
 * second seeds execution directories to check offset carry-over and pruning. The tests share the
 * broker, so each uses its own path root and the second blacklists the first one's topics.
 */
package com.linkedin.batch.etl.kafka;

import static com.linkedin.batch.etl.kafka.mapred.LinkedInKafkaETLJob.FILE_DATE_FORMATTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import azkaban.common.jobs.JobRunner;

import com.linkedin.avro.KafkaAvroMessageEncoder;
import com.linkedin.batch.JsonFiles;
import com.linkedin.batch.KafkaTestServers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kafka.message.ByteBufferMessageSet;
import kafka.message.Message;
import kafka.producer.KafkaProducer;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KafkaETLJobTest {

    /**
     * A class rule keeps the folder for the whole class, as long as the static servers live.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Events have one int field n, which the assertions compare.
     */
    static final Schema EVENT = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Event\",\"fields\":[{\"name\":\"n\",\"type\":\"int\"}]}");
    static KafkaTestServers kafka;
    static MiniDFSCluster dfs;
    static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        File dir = tmp.getRoot();
        // MiniDFSCluster takes its storage directory from test.build.data, and hadoop.log.dir
        // keeps the logs inside the temporary folder too.
        System.setProperty("test.build.data", dir + "/dfs");
        System.setProperty("hadoop.log.dir", dir + "/logs");
        kafka = new KafkaTestServers(new File(dir, "kafka"));
        // One datanode, formatted fresh.
        dfs = new MiniDFSCluster(new Configuration(), 1, true, null);
        dfs.waitActive();
        fs = dfs.getFileSystem();
        // The job's new Configuration() then has this HDFS as its default file system.
        File classes = new File(KafkaETLJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileWriter site = new FileWriter(new File(classes, "etl-test-site.xml"));
        site.write("<configuration><property><name>fs.default.name</name><value>" + fs.getUri() + "</value></property>"
                   + "<property><name>hadoop.tmp.dir</name><value>" + dir + "/hadoop</value></property></configuration>");
        site.close();
        // Default resources apply to every Configuration created afterwards, including those the
        // job creates.
        Configuration.addDefaultResource("etl-test-site.xml");
    }

    @AfterClass
    public static void stop() {
        dfs.shutdown();
        kafka.close();
    }

    static void send(String topic, int... ns) {
        KafkaProducer producer = new KafkaProducer("127.0.0.1", kafka.brokerPort, 65536, 30000, 1000);
        List<Message> messages = new ArrayList<Message>();
        for (int n : ns) {
            GenericRecord event = new GenericData.Record(EVENT);
            event.put("n", n);
            // Encoded with the same encoder KafkaETLCounts uses for its tracking messages.
            messages.add(new KafkaAvroMessageEncoder().toMessage(event));
        }
        // All events of one call go to the topic in one message set.
        producer.send(topic, new ByteBufferMessageSet(messages));
        producer.close();
    }

    /** The records of each Avro file at or under the path. */
    static Map<String, List<GenericRecord>> read(FileSystem fs, Path path) throws IOException {
        Map<String, List<GenericRecord>> files = new TreeMap<String, List<GenericRecord>>();
        FileStatus[] statuses = fs.listStatus(path);
        for (int i = 0; statuses != null && i < statuses.length; i++) {
            Path file = statuses[i].getPath();
            // Skips names that start with _ or ., such as _logs or the .crc files written beside
            // the data.
            if (file.getName().startsWith("_") || file.getName().startsWith("."))
                continue;
            if (statuses[i].isDir()) {
                // Recurses into subdirectories, so the map is flat and keyed by each file's full
                // path.
                files.putAll(read(fs, file));
                continue;
            }
            List<GenericRecord> records = new ArrayList<GenericRecord>();
            DataFileStream<GenericRecord> in = new DataFileStream<GenericRecord>(fs.open(file), new GenericDatumReader<GenericRecord>());
            for (GenericRecord record : in)
                records.add(record);
            in.close();
            // Keyed by the path alone, without scheme or authority, so HDFS and local results use
            // the same key form.
            files.put(file.toUri().getPath(), records);
        }
        return files;
    }

    static List<Integer> ns(Map<String, List<GenericRecord>> files) {
        List<Integer> ns = new ArrayList<Integer>();
        for (List<GenericRecord> records : files.values())
            for (GenericRecord record : records)
                ns.add((Integer) record.get("n"));
        // Sorted, so comparisons ignore file and message order.
        Collections.sort(ns);
        return ns;
    }

    /**
     * Builds a .job properties file in which the name gives each test its own temp, data and
     * execution roots on HDFS; the extra lines add further settings.
     */
    static String job(String name, String... lines) throws IOException {
        List<String> props = new ArrayList<String>(Arrays.asList("job.class=" + KafkaETLJob.class.getName(), "kafka.zookeeper.connect=" + kafka.zkConnect,
            "kafka.temp.path=/" + name + "/temp", "kafka.destination.path=/" + name + "/data", "kafka.execution.path=/" + name + "/exec"));
        props.addAll(Arrays.asList(lines));
        return JsonFiles.properties(tmp.getRoot(), name + ".job", props.toArray(new String[0]));
    }

    @Test
    public void pullsEachTopicIntoHourlyDirectoriesRunAfterRun() throws Exception {
        // Lower bound for the hour stamps checked below.
        long start = System.currentTimeMillis();
        send("alpha", 0, 1, 2);
        send("beta", 10, 11);
        send("gamma", 20);
        String remote = tmp.newFolder("remote").getPath();
        FileSystem local = FileSystem.getLocal(new Configuration());
        String job = job("e2e", "kafka.blacklist.topics=gamma", "priority.ordering=beta,missing,alpha", "tier=e2e",
                         "source.namenode=" + fs.getUri(), "target.namenode=file:///", "remote.dir=" + remote);
        JobRunner.run(job);

        Map<String, List<GenericRecord>> alpha = read(fs, new Path("/e2e/data/alpha/hourly"));
        assertEquals(Arrays.asList(0, 1, 2), ns(alpha));
        assertEquals(Arrays.asList(10, 11), ns(read(fs, new Path("/e2e/data/beta/hourly"))));
        // Neither the blacklisted topic nor the missing one leaves a data or execution directory.
        assertFalse(fs.exists(new Path("/e2e/data/gamma")) || fs.exists(new Path("/e2e/exec/gamma")) || fs.exists(new Path("/e2e/data/missing")));
        String first = FILE_DATE_FORMATTER.print(start), last = FILE_DATE_FORMATTER.print(System.currentTimeMillis());
        for (String file : alpha.keySet()) {
            String[] name = new Path(file).getName().split("-");
            String h = name[1];
            // Stamps have a fixed width, so comparing them as strings compares times; the file
            // must sit in the directory built from the stamp's characters 0–4, 4–6, 6–8 and 8
            // onward.
            assertTrue(file, name.length == 4 && name[0].equals("alpha") && h.compareTo(first) >= 0 && h.compareTo(last) <= 0
                       && file.startsWith("/e2e/data/alpha/hourly/" + h.substring(0, 4) + "/" + h.substring(4, 6) + "/" + h.substring(6, 8) + "/" + h.substring(8) + "/"));
        }
        // After the first run alpha has one execution directory, holding the pull's request output
        // and the counts for partition 0.
        FileStatus[] executions = fs.listStatus(new Path("/e2e/exec/alpha"));
        assertEquals(1, executions.length);
        assertTrue(executions[0].getPath().getName().startsWith("execution-")
                   && fs.exists(new Path(executions[0].getPath(), "output/part-00000")) && fs.exists(new Path(executions[0].getPath(), "output/counts-0.avro")));
        // The copy under remote.dir holds the same records.
        assertEquals(Arrays.asList(0, 1, 2), ns(read(local, new Path(remote, "alpha/hourly"))));

        // Two more messages, which the second run should pull from the offsets the first run
        // saved.
        send("alpha", 3, 4);
        JobRunner.run(job);

        Map<String, List<GenericRecord>> alpha2 = read(fs, new Path("/e2e/data/alpha/hourly"));
        // Every first-run file is still there with the same records, so the second run only adds
        // files.
        assertTrue(alpha2.entrySet().containsAll(alpha.entrySet()));
        alpha2.keySet().removeAll(alpha.keySet());
        // The added files hold only the new messages, so no message was pulled twice.
        assertEquals(Arrays.asList(3, 4), ns(alpha2));
        assertEquals(Arrays.asList(10, 11), ns(read(fs, new Path("/e2e/data/beta/hourly"))));
        // The second copy adds the new files next to the first run's files in the remote
        // directory.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), ns(read(local, new Path(remote, "alpha/hourly"))));
        // The second run pulls the tracking topic after alpha, so it holds both runs' counts.
        Map<String, Long> counts = new HashMap<String, Long>();
        for (List<GenericRecord> records : read(fs, new Path("/e2e/data/KafkaETLCounts")).values())
            for (GenericRecord count : records)
                if ("e2e".equals(count.get("tier").toString()))
                    counts.merge(count.get("topic").toString(), (Long) count.get("count"), Long::sum);
        assertEquals(5L, (long) counts.get("alpha"));
        assertEquals(2L, (long) counts.get("beta"));
    }

    /** Older executions have no output, so only the latest one can give the offsets. */
    @Test
    public void carriesTheLatestExecutionsOffsetsAndKeepsTheNewestExecutions() throws Exception {
        // Messages 0, 1 and 2 go to offsets 0, 1 and 2 of the fresh topic's partition 0.
        send("delta", 0, 1, 2);
        for (String id : new String[] { "0", "1", "2" })
            fs.mkdirs(new Path("/rules/exec/delta/execution-100000000000" + id));
        // The newest seeded execution holds an offset line saying partition 0 starts at offset 1.
        FSDataOutputStream out = fs.create(new Path("/rules/exec/delta/execution-1000000000009/output/part-00000"));
        out.write(("delta tcp://127.0.0.1:" + kafka.brokerPort + " 0 1\n").getBytes());
        out.close();
        // Blacklists every other topic on the shared broker, keeps three old executions and skips
        // the copy.
        JobRunner.run(job("rules", "kafka.blacklist.topics=alpha,beta,gamma,KafkaETLCounts", "backup.old.executions=3", "run.distcp=false"));

        // The pull starts at offset 1, so message 0 is not pulled.
        assertEquals(Arrays.asList(1, 2), ns(read(fs, new Path("/rules/data/delta"))));
        List<String> names = new ArrayList<String>();
        for (FileStatus status : fs.listStatus(new Path("/rules/exec/delta")))
            names.add(status.getPath().getName());
        Collections.sort(names);
        // Four remain: the three newest seeded executions plus the new one, which sorts after
        // them; the oldest seeded execution is gone.
        assertEquals(4, names.size());
        assertEquals(Arrays.asList("execution-1000000000001", "execution-1000000000002", "execution-1000000000009"), names.subList(0, 3));
    }
}
