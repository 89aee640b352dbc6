/*
 * Runs AggregateJob on sequence files of rows with group-by, aggregate, where and having clauses.
 * It checks how partial results from separate map tasks and from combiners merge, and the messages
 * for incomplete queries. Output rows hold the group column plus one column per aggregate, named
 * after the source column and the function, with numeric results as doubles.
 */
package com.linkedin.batch.sequel.aggregates;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linkedin.batch.JsonFiles;
import com.linkedin.batch.sequel.ColumnSelectionTransformation;
import com.linkedin.batch.sequel.Conditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voldemort.serialization.json.JsonTypeDefinition;

public class AggregateJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @SuppressWarnings("unchecked")
    public void groupsWithAggregatesWhereAndHaving() throws Exception {
        String input = tmp.getRoot() + "/in/rows.seq", output = tmp.getRoot() + "/out";
        // After where age > 9: a keeps 30, 40 and 50 (5 is dropped), b keeps 20, d keeps 10, 11,
        // 13 and 14, and e keeps 12 and 16.
        String[] depts = { "a", "a", "b", "a", "a", "d", "d", "e", "d", "d", "e" };
        int[] ages = { 30, 40, 20, 5, 50, 10, 11, 12, 13, 14, 16 };
        Object[] rows = new Object[2 * ages.length];
        for (int i = 0; i < ages.length; i++) {
            // The key is the row index; grouping uses dept only.
            rows[2 * i] = i;
            rows[2 * i + 1] = record("dept", depts[i], "name", "n" + i, "age", ages[i]);
        }
        JsonFiles.write(input, "'int32'", "{'dept':'string', 'name':'string', 'age':'int32'}", rows);
        Object names = JsonTypeDefinition.fromJson("{'name':'string'}").getType();
        // list collects each row's name into a names column. It is passed only to having, so the
        // output rows carry no names column.
        AggregateFunction list = Aggregates.aggregateAsList(new ColumnSelectionTransformation(Arrays.asList("name")), "names", names, false);
        AggregateBuilder query = new AggregateBuilder().from(input).groupBy("dept")
            .aggregate(Aggregates.max("age"), Aggregates.min("age"), Aggregates.count(), Aggregates.avg("age"), Aggregates.sum("age"))
            .where(Conditions.greaterThan("age", 9)).having(new DefaultHavingConditions().FilterLengthCondition(2, 3, list));
        new AggregateJob().execute("agg", query, output, true);

        // a keeps 3 rows after where and e 2; b (1 row) and d (4 rows) fail having.
        Map<Object, Object> groups = new HashMap<Object, Object>();
        for (Map.Entry<Object, Object> pair : JsonFiles.read(output))
            groups.put(pair.getKey(), pair.getValue());
        Map<Object, Object> expected = new HashMap<Object, Object>();
        // For a: max 50, min 30, count 3, sum 30 + 40 + 50 = 120, average 120 / 3 = 40.
        expected.put(record("dept", "a"), record("dept", "a", "age-max", 50.0, "age-min", 30.0, "count", 3.0, "age-avg", 40.0, "age-sum", 120.0));
        expected.put(record("dept", "e"), record("dept", "e", "age-max", 16.0, "age-min", 12.0, "count", 2.0, "age-avg", 14.0, "age-sum", 28.0));
        assertEquals(expected, groups);
    }

    /** Partial averages from map tasks of unequal size, and a having on a selected aggregate. */
    @Test
    @SuppressWarnings("unchecked")
    public void combinedAveragesWeighByRowsAndHavingKeepsSelectedAggregate() throws Exception {
        String input = tmp.getRoot() + "/in", output = tmp.getRoot() + "/out", schema = "{'dept':'string', 'age':'int32'}";
        // a.seq holds three a rows and the lone b row, and b.seq holds one more a row, so the two
        // map tasks see different numbers of a rows.
        JsonFiles.write(input + "/a.seq", "'int32'", schema, 1, record("dept", "a", "age", 10), 2, record("dept", "a", "age", 20),
                        3, record("dept", "a", "age", 30), 4, record("dept", "b", "age", 7));
        JsonFiles.write(input + "/b.seq", "'int32'", schema, 5, record("dept", "a", "age", 60));
        Object ages = JsonTypeDefinition.fromJson("{'age':'int32'}").getType();
        AggregateFunction list = Aggregates.aggregateAsList(new ColumnSelectionTransformation(Arrays.asList("age")), "ages", ages, false);
        AggregateBuilder query = new AggregateBuilder().from(input).groupBy("dept").aggregate(Aggregates.avg("age"), list)
            .having(new DefaultHavingConditions().FilterLengthCondition(2, 5, list));
        new AggregateJob().execute("agg", query, output, true);

        // b (1 row) fails having; a keeps its 4 ages, each once.
        List<Object> values = JsonFiles.values(output);
        assertEquals(1, values.size());
        Map<String, Object> a = (Map<String, Object>) values.get(0);
        // Weighted by rows, (10 + 20 + 30 + 60) / 4 = 30. Averaging the two partial averages, (20
        // + 60) / 2, would give 40.
        assertEquals(30.0, a.get("age-avg"));
        assertEquals(new HashSet<Object>(Arrays.asList(record("age", 10), record("age", 20), record("age", 30), record("age", 60))),
                     new HashSet<Object>((List<Object>) a.get("ages")));
        // The set comparison ignores repeats, so the list size is checked as well.
        assertEquals(4, ((List<Object>) a.get("ages")).size());
    }

    /** The reducer merges combiner outputs, which carry each partial result under the output column. */
    @Test
    public void aggregatesMergeCombinerOutputs() {
        AggregateFunction max = Aggregates.max("age"), min = Aggregates.min("age"), count = Aggregates.count(), sum = Aggregates.sum("age");
        AggregateFunction list = Aggregates.aggregateAsList(new ColumnSelectionTransformation(Arrays.asList("n")), "ns", null, true);
        // Each function starts from a cleared state before partials are fed in.
        for (AggregateFunction f : Arrays.asList(max, min, count, sum, list))
            f.resetState();
        Object[] partials = { 3.0, 7.0 };
        for (int i = 0; i < partials.length; i++)
            for (AggregateFunction f : Arrays.asList(max, min, count, sum))
                f.doAggregate(record(f.getOutputColumnName(), partials[i]));
        assertEquals(7.0, max.doAggregate(record("age-max", 5.0)));
        assertEquals(3.0, min.doAggregate(record("age-min", 5.0)));
        // Counts add: 3 + 7 + 1 = 11, compared as an integer.
        assertEquals(11, count.doAggregate(record("count", 1.0)));
        // Sums add: 3 + 7 + 5 = 15.
        assertEquals(15.0, sum.doAggregate(record("age-sum", 5.0)));
        list.doAggregate(record("ns", Arrays.asList(record("n", 1), record("n", 2))));
        // The second list's record n=2 already came from the first list, and the merged result
        // holds it only once.
        assertEquals(Arrays.asList(record("n", 1), record("n", 2), record("n", 3)),
                     list.doAggregate(record("ns", Arrays.asList(record("n", 2), record("n", 3)))));
    }

    @Test
    public void executeRejectsIncompleteQueries() throws Exception {
        // Each query lacks one part: no from, no groupBy, or no aggregate. The messages array
        // matches them by index.
        AggregateBuilder[] queries = { new AggregateBuilder().groupBy("a").aggregate(Aggregates.count()),
            new AggregateBuilder().from("x").aggregate(Aggregates.count()), new AggregateBuilder().from("x").groupBy("a") };
        String[] messages = { "Missing input Files", "null groupBy clause is not supported yet.", "Missing aggregation functions" };
        for (int i = 0; i < queries.length; i++) {
            try {
                new AggregateJob().execute(queries[i], tmp.getRoot() + "/out", true);
                fail();
            } catch (IllegalStateException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
