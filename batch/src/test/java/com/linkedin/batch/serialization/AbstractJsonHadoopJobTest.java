/*
 * Runs a small AbstractJsonHadoopJob subclass over one sequence file of name and score rows in
 * three setups, then checks the written output and its key order. The mapper, reducer and combiner
 * declare their output schemas with OutputSchema, whose key and value name the properties that
 * hold the schema text. The map-only mapper has no annotation and takes its schemas from
 * mapper.output properties. run writes the input, passes the schema properties and each test's
 * extra lines through JobRunner, and returns the output path.
 */
package com.linkedin.batch.serialization;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import azkaban.common.jobs.JobRunner;
import azkaban.common.utils.Props;

import com.linkedin.batch.JsonFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractJsonHadoopJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's mapper: keys each row's name by its score. */
    @OutputSchema(key = "score.schema", value = "name.schema")
    public static class ByScore extends JsonMapper {
        /**
         * Scores 10, -5, 3 and 10 become keys, so names a and d share key 10.
         */
        public void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter) throws IOException {
            output.collect(((Map<?, ?>) value).get("score"), ((Map<?, ?>) value).get("name"));
        }
    }

    /** A caller's reducer: lists the names of each score, sorted. */
    @OutputSchema(key = "score.schema", value = "names.schema")
    public static class Names extends JsonReducer {
        public void reduceObjects(Object key, Iterator<Object> values, OutputCollector<Object, Object> collector, Reporter reporter) throws IOException {
            // The TreeSet sorts each key's names and drops repeats.
            TreeSet<Object> names = new TreeSet<Object>();
            while (values.hasNext())
                names.add(values.next());
            collector.collect(key, new ArrayList<Object>(names));
        }
    }

    /** A caller's combiner with the mapper's schemas, not the reducer's: passes each name on. */
    @OutputSchema(key = "score.schema", value = "name.schema")
    public static class EachName extends JsonReducer {
        public void reduceObjects(Object key, Iterator<Object> values, OutputCollector<Object, Object> collector, Reporter reporter) throws IOException {
            while (values.hasNext())
                collector.collect(key, values.next());
        }
    }

    /** A caller's map-only mapper, schemas in props: the name of each row. */
    public static class NameOnly extends JsonMapper {
        public void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter) throws IOException {
            // The input key passes through unchanged, so the output keys are the row keys 1 to 4.
            output.collect(key, ((Map<?, ?>) value).get("name"));
        }
    }

    /**
     * Names a schema property that neither run nor the test below sets.
     */
    @OutputSchema(key = "score.schema", value = "missing.schema")
    public static class Unknown extends NameOnly {}

    /** A caller's job: map-reduce with the JSON comparator, with the combiner with combine, or map-only with map.only. */
    public static class ScoreJob extends AbstractJsonHadoopJob {
        public ScoreJob(String id, Props props) {
            super(id, props);
        }

        public void run() throws Exception {
            // The test's extra properties choose which setup runs.
            if (getProps().containsKey("combine"))
                JobClient.runJob(createJobConf(ByScore.class, Names.class, EachName.class));
            else
                JobClient.runJob(getProps().containsKey("map.only") ? createJobConf(NameOnly.class) : createJobConf(ByScore.class, Names.class, true));
        }
    }

    /**
     * extraLines is added as one property line and may hold several lines separated by newlines.
     */
    private String run(String extraLines) throws Exception {
        String in = tmp.getRoot() + "/in/rows.seq", out = tmp.getRoot() + "/out";
        JsonFiles.write(in, "'int32'", "{'name':'string', 'score':'int32'}", 1, record("name", "a", "score", 10), 2,
                        record("name", "b", "score", -5), 3, record("name", "c", "score", 3), 4, record("name", "d", "score", 10));
        // These properties hold the JSON type text that the OutputSchema names point at.
        JobRunner.run(JsonFiles.properties(tmp.getRoot(), "score.job", "job.class=" + ScoreJob.class.getName(), "input.paths=" + in,
                                           "output.path=" + out, "score.schema='int32'", "name.schema='string'",
                                           "names.schema=['string']", extraLines));
        return out;
    }

    @Test
    public void mapReduceSortsKeysByValueAndWritesAnnotatedSchemas() throws Exception {
        // Byte order would put -5 (high bit set) after 10.
        assertEquals("[-5=[b], 3=[c], 10=[a, d]]", JsonFiles.read(run("")).toString());
    }

    @Test
    public void combinerWritesWithItsOwnSchemas() throws Exception {
        // Without the JSON comparator keys sort by their bytes.
        assertEquals("[3=[c], 10=[a, d], -5=[b]]", JsonFiles.read(run("combine=true")).toString());
    }

    @Test
    public void mapOnlyTakesSchemasFromPropsAndAnnotationNeedsItsProp() throws Exception {
        assertEquals(Arrays.asList("a", "b", "c", "d"),
                     JsonFiles.values(run("map.only=true\nmapper.output.key.schema='int32'\nmapper.output.value.schema='string'")));
        Props props = new Props();
        props.put("score.schema", "'int32'");
        // Only score.schema is set, so resolving Unknown's value schema fails while the job conf
        // is being created, before any job runs.
        assertEquals("Unknown schema 'missing.schema'",
                     assertThrows(IllegalStateException.class, () -> new ScoreJob("bad", props).createJobConf(Unknown.class)).getMessage());
    }
}
