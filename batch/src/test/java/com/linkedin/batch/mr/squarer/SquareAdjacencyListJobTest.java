/*
 * Runs SquareAdjacencyListJob on sequence files whose values hold a friends list of id records,
 * with two test plug-ins. Pair keys each pair of friends by their two ids with a count of one.
 * Count sums the counts per key and keeps keys that reach two. The job runs once through the
 * overload that uses a combiner and once with the combiner off, and both outputs must equal the
 * same expected map.
 */
package com.linkedin.batch.mr.squarer;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;

import azkaban.common.utils.Props;

import com.linkedin.batch.JsonFiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SquareAdjacencyListJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's connector: the pair of friend ids, in list order, with a count of one. */
    public static class Pair implements SquareAdjacencyEdgeConnector {
        public Object getKey(Map<String, ?> edge1, Map<String, ?> edge2) {
            return record("a", edge1.get("id"), "b", edge2.get("id"));
        }

        public Map<String, ?> combine(Map<String, ?> edge1, Map<String, ?> edge2) {
            return record("count", 1);
        }
    }

    /** A caller's scorer: sums counts, keeps pairs seen at least twice. */
    public static class Count implements SquareAdjacencyEdgeScorer {
        /**
         * Running total of the counts passed to update. score reads it and reset sets it back to
         * zero.
         */
        int count;

        public void update(Map<String, ?> edge) {
            count += (Integer) edge.get("count");
        }

        public Map<String, ?> score() {
            return record("count", count);
        }

        public void reset() {
            count = 0;
        }

        public boolean shouldCollect(Map<String, ?> score) {
            return (Integer) score.get("count") >= 2;
        }
    }

    /**
     * Builds a value of the form {friends: [{id: n}, ...]}, matching the schema written below.
     */
    private static Object friends(int... ids) {
        Object[] edges = new Object[ids.length];
        for (int i = 0; i < ids.length; i++)
            edges[i] = record("id", ids[i]);
        return record("friends", Arrays.asList(edges));
    }

    @Test
    public void squaresWithAndWithoutCombinerFilteringInFinalReduceOnly() throws Exception {
        String in = tmp.getRoot() + "/in", schema = "{'friends':[{'id':'int32'}]}";
        // Pair 2-3 is seen once in each file, so a combiner that filtered would lose it.
        JsonFiles.write(in + "/a.seq", "'int32'", schema, 10, friends(1, 2, 3), 20, friends(1, 2));
        // Across both files, 1-2 and 2-3 each occur twice and every other pair at most once, so
        // only those two keys reach the threshold of two.
        JsonFiles.write(in + "/b.seq", "'int32'", schema, 30, friends(2, 3, 4));
        Map<Object, Object> expected = new HashMap<Object, Object>();
        expected.put(record("a", 1, "b", 2), record("count", 2));
        expected.put(record("a", 2, "b", 3), record("count", 2));
        SquareAdjacencyListJob job = new SquareAdjacencyListJob("square", new Props());
        for (boolean combiner : new boolean[] { true, false }) {
            // Both runs write to the same path, and each output is read right after its run
            // finishes.
            String out = tmp.getRoot() + "/out";
            String key = "{'a':'int32', 'b':'int32'}", value = "{'count':'int32'}";
            if (combiner) // the overload without the flag uses the combiner
                job.execute("square", Pair.class, Count.class, in, out, "friends", key, value);
            else
                job.execute("square", Pair.class, Count.class, in, out, "friends", key, value, false);
            Map<Object, Object> actual = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> pair : JsonFiles.read(out))
                actual.put(pair.getKey(), pair.getValue());
            assertEquals("combiner " + combiner, expected, actual);
        }
    }
}
