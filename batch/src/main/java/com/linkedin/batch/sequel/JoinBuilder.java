/*
 * Records a multi-file join through chained calls: from or one of the join calls adds a file,
 * using attaches a co-grouper to the most recently added file, as attaches a renaming, and where
 * adds filter conditions. Files keep their call order, and a file's position in that order is its
 * id in getIdsByPath. The join type lists and renaming lists are aligned with that order.
 * completed pads the renamings and checks that the join is complete, so it should be called before
 * getRenamingsById.
 */
package com.linkedin.batch.sequel;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.PathFilter;

/**
 * A builder for specifying joins. Functions are provided to allow satisfying the clauses of a SQL statement
 */
public class JoinBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set at most once. A second select call throws.
     */
    private Transformation selection;
    /**
     * Parallel to files, with one entry per added file. The entry is null when no filter was
     * given.
     */
    private List<PathFilter> pathFilters;
    private List<String> files = new ArrayList<String>();
    /**
     * Keyed by the normalized file path, so adding the same path twice leaves only one entry.
     */
    private Map<String, Transformation> coGroupers;
    private List<Condition> filters = new ArrayList<Condition>();
    /**
     * Join calls add an entry but from does not. A plain from followed by n join calls gives n
     * types for n+1 files, one for each join after the first file.
     */
    private List<JoinType> joinTypes;
    // renaming should correspond to files in cardinality
    private List<Map<String, String>> renaming;
    /**
     * Defaults to Integer.MAX_VALUE. It is only stored and returned here.
     */
    private int maxInnerProductSize;

    public JoinBuilder() {
        this.coGroupers = new HashMap<String, Transformation>();
        this.renaming = new ArrayList<Map<String, String>>();
        this.joinTypes = new ArrayList<JoinType>();
        this.pathFilters = new ArrayList<PathFilter>();
        this.maxInnerProductSize = Integer.MAX_VALUE;
    }

    public JoinBuilder select(Transformation trans) {
        if (this.selection != null)
            throw new IllegalStateException("The select transformation has been specified more than once.");
        this.selection = trans;
        return this;
    }

    public JoinBuilder select(String... vals) {
        return select(new ColumnSelectionTransformation(Arrays.asList(vals)));
    }

    public JoinBuilder from(String file) {
        return from(file, null);
    }

    public JoinBuilder from(String file, PathFilter pathFilter) {
        // Trims whitespace and one trailing "/", so "/data/x/" and "/data/x" become the same key
        // in coGroupers and getIdsByPath. "x//" becomes "x/".
        file = stripTrailingBackSlash(file);
        files.add(file);
        pathFilters.add(pathFilter);
        return this;
    }

    private String stripTrailingBackSlash(String str) {
        str = str.trim();
        if (str.endsWith("/")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    public JoinBuilder innerJoin(String file) {
        joinTypes.add(JoinType.INNER);
        return from(file);
    }

    public JoinBuilder innerJoin(String file, PathFilter pathFilter) {
        joinTypes.add(JoinType.INNER);
        return from(file, pathFilter);
    }

    public JoinBuilder leftOuterJoin(String file) {
        joinTypes.add(JoinType.LEFT_OUTER);
        return from(file);
    }

    public JoinBuilder leftOuterJoin(String file, PathFilter pathFilter) {
        joinTypes.add(JoinType.LEFT_OUTER);
        return from(file, pathFilter);
    }

    public JoinBuilder rightOuterJoin(String file) {
        joinTypes.add(JoinType.RIGHT_OUTER);
        return from(file);
    }

    public JoinBuilder rightOuterJoin(String file, PathFilter pathFilter) {
        joinTypes.add(JoinType.RIGHT_OUTER);
        return from(file, pathFilter);
    }

    public JoinBuilder fullOuterJoin(String file) {
        joinTypes.add(JoinType.FULL_OUTER);
        return from(file);
    }

    public JoinBuilder fullOuterJoin(String file, PathFilter pathFilter) {
        joinTypes.add(JoinType.FULL_OUTER);
        return from(file, pathFilter);
    }

    public List<JoinType> getJoinTypes() {
        return joinTypes;
    }

    public JoinBuilder using(String... cols) {
        return using(new ColumnSelectionTransformation(Arrays.asList(cols)));
    }

    public JoinBuilder using(Transformation coGrouper) {
        // Applies to the last file added. Calling using before any file has been added makes
        // files.get(-1) throw.
        String file = files.get(files.size() - 1);
        coGroupers.put(file, coGrouper);
        return this;
    }

    /**
     * Pads with nulls so the new renaming lands at the index of the last file. For files [a, b, c]
     * and no earlier renaming, it adds null, null, and then the map at index 2.
     */
    public JoinBuilder as(Map<String, String> renaming) {
        // make sure we have the right number of joins
        for (int i = this.renaming.size(); i < files.size() - 1; i++)
            this.renaming.add(null);
        // add our renaming
        this.renaming.add(renaming);
        return this;
    }

    /**
     * where and andWhere both append to the same list, so the two are interchangeable.
     */
    public JoinBuilder where(Condition cond) {
        filters.add(cond);
        return this;
    }

    public JoinBuilder andWhere(Condition cond) {
        filters.add(cond);
        return this;
    }

    public Transformation getSelection() {
        return selection;
    }

    public List<String> getInputFiles() {
        return files;
    }

    public Map<String, Transformation> getCoGroupers() {
        return coGroupers;
    }

    public List<Condition> getFilterConditions() {
        return filters;
    }

    public List<Map<String, String>> getRenaming() {
        return renaming;
    }

    public List<PathFilter> getPathFilters() {
        return pathFilters;
    }

    /**
     * Pads the renaming list to one entry per file, so files without an as clause get null.
     */
    public void completed() {
        for (int i = renaming.size(); i < files.size(); i++)
            renaming.add(null);

        // Counts distinct paths with a co-grouper, so a missing using clause, or the same path
        // added twice, makes the counts differ and throws.
        if (files.size() != coGroupers.size())
            throw new IllegalStateException("Missing 'using' clause, there must a co-grouper for each file.");
        if (files.size() == 1)
            throw new IllegalStateException("Only one file has been specified, but this is supposed to be a join between multiple files.");
    }

    /**
     * When a path appears twice, the later put replaces the id, so the path maps to its last
     * position.
     */
    public BiMap<String, Integer> getIdsByPath() {
        BiMap<String, Integer> map = HashBiMap.create();
        for (int i = 0; i < files.size(); i++)
            map.put(files.get(i), i);
        return map;
    }

    /**
     * For each path, the inner loop puts the renaming of every matching position, so the last
     * occurrence wins, matching getIdsByPath. renaming.get(i) throws if renaming is shorter than
     * files, which completed prevents.
     */
    public Map<Integer, Map<String, String>> getRenamingsById() {
        Map<String, Integer> ids = getIdsByPath();
        Map<Integer, Map<String, String>> renamingsById = new HashMap<Integer, Map<String, String>>();

        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).equals(entry.getKey()))
                    renamingsById.put(entry.getValue(), renaming.get(i));
            }
        }
        return renamingsById;
    }

    public JoinBuilder setMaxInnerProductSize(int size) {
        this.maxInnerProductSize = size;
        return this;
    }

    public int getMaxInnerProductSize() {
        return this.maxInnerProductSize;
    }
}
