/*
 * Runs a real local map-only job over two JSON sequence files through
 * CombineJsonSequenceFileInputFormat and checks that both files are read as one split. Two files
 * holding three int32-keyed records are written under in. The Copy mapper passes each pair
 * unchanged to JsonSequenceFileOutputFormat. The test then expects exactly one part file, whose
 * values are the three records.
 */
package com.linkedin.batch.serialization;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;

import com.linkedin.batch.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CombineJsonSequenceFileInputFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's mapper: copies each record. */
    public static class Copy extends JsonMapper {
        /**
         * Emits each decoded pair it is given unchanged, so the output holds exactly the input's
         * records.
         */
        public void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter) throws IOException {
            output.collect(key, value);
        }
    }

    @Test
    public void oneSplitReadsEveryRecordOfBothFiles() throws Exception {
        String in = tmp.getRoot() + "/in", out = tmp.getRoot() + "/out", value = "{'name':'string'}";
        // The records follow the key and value schema as alternating key, value arguments: a.seq
        // gets keys 1 and 2, and b.seq gets key 3.
        JsonFiles.write(in + "/a.seq", "'int32'", value, 1, record("name", "a"), 2, record("name", "b"));
        JsonFiles.write(in + "/b.seq", "'int32'", value, 3, record("name", "c"));
        JobConf conf = new JobConf();
        conf.setMapperClass(Copy.class);
        // Zero reducers make the job map-only, so each map task writes its own part file and the
        // number of part files equals the number of splits.
        conf.setNumReduceTasks(0);
        conf.setInputFormat(CombineJsonSequenceFileInputFormat.class);
        conf.setOutputFormat(JsonSequenceFileOutputFormat.class);
        conf.setOutputKeyClass(BytesWritable.class);
        conf.setOutputValueClass(BytesWritable.class);
        // Both stage names get the same key and value schemas, so the output schema is the same
        // whichever stage's settings the output format reads.
        for (String stage : new String[] { "mapper", "reducer" }) {
            conf.set(stage + ".output.key.schema", "'int32'");
            conf.set(stage + ".output.value.schema", value);
        }
        FileInputFormat.addInputPath(conf, new Path(in));
        FileOutputFormat.setOutputPath(conf, new Path(out));
        JobClient.runJob(conf);

        // One split, so one map task and one output file.
        assertEquals(Arrays.asList("part-00000"), Arrays.asList(new File(out).list((dir, name) -> name.startsWith("part"))));
        // Compared as sets, so the test does not depend on the order in which the two files are
        // read.
        assertEquals(new HashSet<Object>(Arrays.asList(record("name", "a"), record("name", "b"), record("name", "c"))),
                     new HashSet<Object>(JsonFiles.values(out)));
    }
}
