/*
 * Joins one list of rows per input by folding from left to right. The first list is renamed, then
 * each later list is combined with the result so far using the join type before it. Two non-empty
 * lists are always combined as a full cross product, and the join type matters only when one side
 * is empty. Keys are renamed as rows are copied into new maps.
 */
package com.linkedin.batch.sequel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class JoinImpl implements Serializable {

    /**
     * joinTypes.get(i - 1) is used for values[i], so one fewer type than inputs is needed.
     * renaming is indexed by input position and needs an entry for every input, though entries may
     * be null.
     */
    private final List<JoinType> joinTypes;
    private final List<Map<String, String>> renaming;

    private static final Logger logger = Logger.getLogger(JoinImpl.class);

    public JoinImpl(List<JoinType> joinTypes, List<Map<String, String>> renaming) {
        this.joinTypes = joinTypes;
        this.renaming = renaming;
    }

    @SuppressWarnings("unchecked")
    public List<Map> join(List<Map>[] values) {
        List<Map> result = renameAll(values[0], renaming.get(0));

        for (int i = 1; i < values.length; i++) {
            List<Map> rightSide = values[i];
            JoinType joinType = joinTypes.get(i - 1);
            // The accumulated left rows are already renamed; only the new right rows take renaming.get(i).
            result = joinLists(result, rightSide, joinType, null, renaming.get(i));
        }

        return result;
    }

    /**
     * For 2 left rows and 3 right rows, the result has 6 merged maps. When both sides are empty,
     * the result is empty. An empty side with an inner join also gives an empty result through the
     * loops.
     */
    public List<Map> joinLists(List<Map> left, List<Map> right, JoinType type, Map leftRename, Map rightRename) {
        int leftSize = left.size();
        int rightSize = right.size();

        // handle edge cases
        if (leftSize == 0 && rightSize == 0)
            return new ArrayList<Map>();
        else if (leftSize == 0 && (type == JoinType.RIGHT_OUTER || type == JoinType.FULL_OUTER))
            return renameAll(right, rightRename);
        else if (rightSize == 0 && (type == JoinType.LEFT_OUTER || type == JoinType.FULL_OUTER))
            return renameAll(left, leftRename);

        List<Map> results = new ArrayList<Map>();

        for (Map leftVal : left) {
            for (Map rightVal : right) {
                results.add(joinItem(leftVal, rightVal, leftRename, rightRename));
            }
        }
        return results;
    }

    public Map joinItem(Map leftVal, Map rightVal, Map leftRename, Map rightRename) {
        // Right-side entries are put second, so on a key collision the right row's value wins.
        Map results = new HashMap(leftVal.size());
        putWithRename(results, leftVal, leftRename);
        putWithRename(results, rightVal, rightRename);
        return results;
    }

    public List<Map> renameAll(List<Map> values, Map rename) {
        // A null or empty renaming returns the same list instance, not a copy.
        if (rename == null || rename.size() == 0)
            return values;

        List<Map> result = new ArrayList<Map>(values.size());
        for (Map m : values)
            result.add(rename(m, rename));

        return result;
    }

    public Map rename(Map values, Map<String, String> rename) {
        if (rename == null)
            return values;

        Map m = new HashMap(values.size());
        putWithRename(m, values, rename);
        return m;
    }

    @SuppressWarnings("unchecked")
    public void putWithRename(Map dest, Map values, Map<String, String> rename) {
        Set<Map.Entry> entries = values.entrySet();
        for (Map.Entry entry : entries) {
            String name = null;
            if (rename != null)
                name = rename.get(entry.getKey());
            // Keys without a mapping keep their own name. The cast requires that the row keys be
            // Strings.
            if (name == null)
                name = (String) entry.getKey();
            dest.put(name, entry.getValue());
        }
    }

}
