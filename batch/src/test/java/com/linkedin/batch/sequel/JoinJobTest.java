/*
 * Builds queries with JoinBuilder and runs JoinJob into a temporary output path. It covers a
 * three-input join with renaming, where conditions and column selection, an inner join with a cap
 * on values per key, queries rejected before any output is written, and how
 * SequelJobMapper.getSourceId maps a file path to a source index.
 */
package com.linkedin.batch.sequel;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.linkedin.batch.JsonFiles;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsThreeInputsThenOverwritesWithInnerJoinUnderLimit() throws Exception {
        String dir = tmp.getRoot().getPath(), m = dir + "/members", p = dir + "/positions", s = dir + "/skills", out = dir + "/out";
        // Members are written one level below the members path, in a/part-0.
        JsonFiles.write(m + "/a/part-0", "'int32'", "{'id':'int32', 'name':'string'}",
                        1, record("id", 1, "name", "ann"), 2, record("id", 2, "name", "bob"), 3, record("id", 3, "name", "cy"));
        JsonFiles.write(p + "/part-0", "'int32'", "{'member_id':'int32', 'name':'string', 'title':'string'}",
                        1, record("member_id", 1, "name", "acme", "title", "eng"), 1, record("member_id", 1, "name", "corp", "title", "mgr"),
                        2, record("member_id", 2, "name", "acme", "title", "intern"), 4, record("member_id", 4, "name", "zed", "title", "ceo"));
        JsonFiles.write(s + "/part-0", "'int32'", "{'id':'int32', 'skill':'string'}",
                        1, record("id", 1, "skill", "java"), 3, record("id", 3, "skill", "go"), 5, record("id", 5, "skill", "c"));

        // Positions join on member_id, and their name column is renamed to company so it does not
        // clash with the member's name.
        JoinBuilder query = new JoinBuilder().from(m).using("id")
            .fullOuterJoin(p).using("member_id").as(ImmutableMap.of("name", "company"))
            .leftOuterJoin(s + "/").using("id")
            .where(Conditions.not(Conditions.isEqual("title", "intern")))
            .andWhere(new OrCondition(Conditions.isNull("skill"), Conditions.isEqual("skill", "java")))
            .select("id", "name", "company", "title", "skill");
        new JoinJob().execute(query, out, null, true);
        // Ann joins both her positions and her java skill. Bob keeps a row with null company and
        // title, though his only position is an intern one. Cy keeps a row with null skill, though
        // his skill is go. Position 4 has no member, so its id and name are null. Skill 5 matches
        // no member and does not appear.
        assertEquals(new HashSet<Object>(Arrays.asList(record("id", 1, "name", "ann", "company", "acme", "title", "eng", "skill", "java"),
                                                       record("id", 1, "name", "ann", "company", "corp", "title", "mgr", "skill", "java"),
                                                       record("id", 2, "name", "bob", "company", null, "title", null, "skill", null),
                                                       record("id", 3, "name", "cy", "company", null, "title", null, "skill", null),
                                                       record("id", null, "name", null, "company", "zed", "title", "ceo", "skill", null))),
                     new HashSet<Object>(JsonFiles.values(out)));

        // key 1 has 3 values, over the limit of 2, and is dropped; key 2 still joins
        query = new JoinBuilder().from(m).using("id").innerJoin(p).using("member_id").select("id", "title").setMaxInnerProductSize(2);
        new JoinJob().execute(query, out, null, true, "inner", 2);
        assertEquals(Arrays.asList(record("id", 2, "title", "intern")), JsonFiles.values(out));
    }

    @Test
    public void queriesWithOneInputOrNoUsingFailBeforeTheJob() {
        String out = tmp.getRoot() + "/out";
        // The first query has a single input. The second joins a second input without a using
        // clause.
        for (JoinBuilder query : Arrays.asList(new JoinBuilder().from("/m").using("id"),
                                               new JoinBuilder().from("/m").using("id").innerJoin("/p"))) {
            try {
                new JoinJob().execute(query, out, null, true);
                fail();
            } catch (IllegalStateException e) {
                // Only the single-input query's message starts with "Only one file".
                assertEquals(query.getInputFiles().size() == 1, e.getMessage().startsWith("Only one file"));
            }
        }
        // Validation throws before the job creates the output path.
        assertFalse(new File(out).exists());
    }

    @Test
    public void sourceIdIsExactPathOrNearestAncestor() {
        ImmutableMap<String, Integer> ids = ImmutableMap.of("/d/a", 0, "/d", 1);
        // /d/a/x/part-0 lies under /d/a, its nearest listed ancestor.
        assertEquals(0, JoinJob.SequelJobMapper.getSourceId("/d/a/x/part-0", ids));
        // /d/ab shares the text prefix /d/a but is not inside that directory, so it falls back to
        // /d.
        assertEquals(1, JoinJob.SequelJobMapper.getSourceId("/d/ab/part-0", ids));
        assertEquals(1, JoinJob.SequelJobMapper.getSourceId("/d", ids));
        try {
            // A path under no listed source throws.
            JoinJob.SequelJobMapper.getSourceId("/e/part-0", ids);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
