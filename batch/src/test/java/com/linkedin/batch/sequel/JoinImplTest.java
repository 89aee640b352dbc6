/*
 * Calls JoinImpl directly. joinLists joins one left and one right list of rows under a join type,
 * applying each side's rename map. join combines an array of per-source lists, using the join
 * types and per-source rename maps given to the constructor: two types for three sources.
 */
package com.linkedin.batch.sequel;

import static com.linkedin.batch.JsonFiles.record;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class JoinImplTest {

    private static final Map<String, String> RENAME = ImmutableMap.of("name", "company");
    // Constructor arguments are null because these tests reach this instance only through
    // joinLists, which takes the join type and renames as arguments.
    private final JoinImpl impl = new JoinImpl(null, null);
    private final List<Map> none = Collections.emptyList(), member = rows(record("id", 1, "name", "ann")),
                    position = rows(record("name", "acme"));

    private static List<Map> rows(Map... rows) {
        return Arrays.asList(rows);
    }

    @Test
    public void outerJoinsKeepTheNonEmptySideRenamedAndInnerJoinsDropIt() {
        // With the left side empty, full and right outer joins keep the right row, with its name
        // renamed to company.
        assertEquals(rows(record("company", "acme")), impl.joinLists(none, position, JoinType.FULL_OUTER, null, RENAME));
        assertEquals(rows(record("company", "acme")), impl.joinLists(none, position, JoinType.RIGHT_OUTER, null, RENAME));
        assertEquals(rows(record("id", 1, "company", "ann")), impl.joinLists(member, none, JoinType.LEFT_OUTER, RENAME, null));
        // The result is empty when the side a join keeps is empty, and for an inner join when
        // either side is empty.
        assertEquals(none, impl.joinLists(none, position, JoinType.LEFT_OUTER, null, RENAME));
        assertEquals(none, impl.joinLists(member, none, JoinType.RIGHT_OUTER, null, null));
        assertEquals(none, impl.joinLists(member, none, JoinType.INNER, null, null));
        assertEquals(none, impl.joinLists(none, none, JoinType.FULL_OUTER, null, null));
    }

    @Test
    public void eachSourceTakesOnlyItsOwnRenaming() {
        // Only the second source's renames apply, so the member keeps name ann and the position's
        // name becomes company. The empty third source under FULL_OUTER leaves the row intact.
        JoinImpl join = new JoinImpl(Arrays.asList(JoinType.INNER, JoinType.FULL_OUTER), Arrays.asList(null, RENAME, null));
        assertEquals(rows(record("id", 1, "name", "ann", "company", "acme")), join.join(new List[] { member, position, none }));
    }
}
