/*
 * Runs DenormalizerJob, which collects the rows sharing a value of the denorm column into one list
 * under a group name, keyed by a record of that column. The first test goes through JobRunner with
 * a transformation class applied to each row. The second calls execute directly and checks that a
 * group over the row cap is dropped whole, even when its rows come from two input files.
 */
package com.linkedin.batch.sequel;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;

import azkaban.common.jobs.JobRunner;
import azkaban.common.utils.Props;

import com.linkedin.batch.JsonFiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voldemort.serialization.json.JsonTypeDefinition;

public class DenormalizerJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's transformation: upper-cases the name column. */
    public static class UpperCaseName implements Transformation {
        /**
         * The row's columns and types are unchanged, so the input type is returned as it is.
         */
        public JsonTypeDefinition getType(JsonTypeDefinition input) {
            return input;
        }

        public Map<String, Object> transform(Map<String, Object> input) {
            // Copies the map so the caller's row is not modified.
            Map<String, Object> output = new HashMap<String, Object>(input);
            output.put("name", ((String) input.get("name")).toUpperCase());
            return output;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runnerGroupsRowsByKeyWithTransformation() throws Exception {
        String input = tmp.getRoot() + "/in/rows.seq", output = tmp.getRoot() + "/out";
        // Rows a and c both have id 1, so group 1 should hold two rows and group 2 should hold
        // one.
        JsonFiles.write(input, "'int32'", "{'id':'int32', 'name':'string'}",
                        1, record("id", 1, "name", "a"), 2, record("id", 2, "name", "b"), 3, record("id", 1, "name", "c"));
        JobRunner.run(JsonFiles.properties(tmp.getRoot(), "denorm.job",
                                           "job.class=" + DenormalizerJob.class.getName(), "denorm.columns=id",
                                           "input.file=" + input, "output.file=" + output, "group.key.name=rows",
                                           "transformation.class=" + UpperCaseName.class.getName()));

        List<Map.Entry<Object, Object>> pairs = JsonFiles.read(output);
        assertEquals(2, pairs.size());
        for (Map.Entry<Object, Object> pair : pairs) {
            Map<String, Object> value = (Map<String, Object>) pair.getValue();
            int id = (Integer) value.get("id");
            // The output key carries only the denorm column.
            assertEquals(record("id", id), pair.getKey());
            // Compared as a set because the order of rows within a group is not asserted.
            HashSet<Object> rows = new HashSet<Object>((List<Object>) value.get("rows"));
            assertEquals(id == 1 ? new HashSet<Object>(Arrays.asList(record("id", 1, "name", "A"), record("id", 1, "name", "C")))
                                 : new HashSet<Object>(Arrays.asList(record("id", 2, "name", "B"))), rows);
        }
    }

    /** A group that reaches the row cap only over two map tasks is still discarded whole. */
    @Test
    public void groupOverTheRowCapAcrossMapTasksIsDiscarded() throws Exception {
        String input = tmp.getRoot() + "/in", output = tmp.getRoot() + "/out";
        // Alternating key and row entries: Short.MAX_VALUE rows, all with id 1.
        Object[] rows = new Object[2 * Short.MAX_VALUE];
        for (int i = 0; i < Short.MAX_VALUE; i++) {
            rows[2 * i] = i;
            rows[2 * i + 1] = record("id", 1);
        }
        JsonFiles.write(input + "/a.seq", "'int32'", "{'id':'int32'}", rows);
        // b.seq adds one more row with id 1, bringing group 1 to Short.MAX_VALUE + 1 rows, more
        // than either file holds alone. It also adds one row with id 2.
        JsonFiles.write(input + "/b.seq", "'int32'", "{'id':'int32'}", 1, record("id", 1), 2, record("id", 2));
        new DenormalizerJob("denorm", new Props()).execute("id", input, "rows", output);
        // Only the id 2 group is written.
        assertEquals(Arrays.asList(record("id", 2, "rows", Arrays.asList(record("id", 2)))), JsonFiles.values(output));
    }
}
