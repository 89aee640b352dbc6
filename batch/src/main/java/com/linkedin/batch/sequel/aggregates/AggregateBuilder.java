/*
 * Collects the parts of a group-by query through chained calls: input paths, one grouping
 * transformation, where conditions, aggregate functions and having conditions. AggregateJob, the
 * mapper and the reducer read these parts back after the whole object is serialized into the job
 * cache. completed() must pass before a job runs. It requires at least one path, a groupBy and one
 * aggregate function. The where and having lists may stay empty, and then every record or group
 * passes.
 */
package com.linkedin.batch.sequel.aggregates;

import com.linkedin.batch.sequel.ColumnSelectionTransformation;
import com.linkedin.batch.sequel.Condition;
import com.linkedin.batch.sequel.Transformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * A {@link AggregateBuilder} encapsulates the parameters of a group-By relational operation.
 * It will gather metadata needed to run HadoopJob for this SQL-like operation on a (sequence) data file.
 */
public class AggregateBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain path strings in call order. Duplicates are kept, and the job adds each entry as a
     * separate input path.
     */
    private final List<String> paths = new ArrayList<String>();

    /**
     * Stays null until the first groupBy call; a second call to either overload throws.
     */
    private Transformation groupBy;

    /**
     * The reducer joins these conditions with AND: it writes a group only if every condition holds
     * for that group's aggregate value.
     */
    private final List<HavingCondition> havingClauses = new ArrayList<HavingCondition>();

    private final List<AggregateFunction> aggregateFunctionList = new ArrayList<AggregateFunction>();

    private final List<Condition> whereClauseList;

    public AggregateBuilder() {
        this.groupBy = null;
        this.whereClauseList = new ArrayList<Condition>();
    }

    public AggregateBuilder having(HavingCondition cond) {
        havingClauses.add(cond);
        return this;
    }

    /**
     * Has the same effect as having(): both append, so the order of calls only sets the order in
     * which conditions are evaluated.
     */
    public AggregateBuilder andHaving(HavingCondition cond) {
        havingClauses.add(cond);
        return this;
    }

    public AggregateBuilder groupBy(String... cols) {

        if(null != this.groupBy)
            throw new RuntimeException("Cannot have more than one groupBy clause");

        // Column names keep the given order, and a call with zero names is not rejected here.
        this.groupBy = new ColumnSelectionTransformation(Arrays.asList(cols));
        return this;
    }

    public AggregateBuilder groupBy(Transformation transform) {

        if(null != this.groupBy)
            throw new RuntimeException("Cannot have more than one groupBy clause");

        this.groupBy = transform;
        return this;
    }

    public AggregateBuilder from(String... paths) {
        this.paths.addAll(Arrays.asList(paths));
        return this;
    }

    public AggregateBuilder from(Path... paths) {
        String[] pathStrings = new String[paths.length];
        int i = 0;
        for(Path path: paths)
            pathStrings[i++] = path.toUri().getPath();
        this.paths.addAll(Arrays.asList(pathStrings));
        return this;
    }

    public AggregateBuilder from(FileStatus... statuses) {
        Path[] paths = new Path[statuses.length];
        for(int i = 0; i < statuses.length; i++)
            paths[i] = statuses[i].getPath();
        // Delegates to the Path overload so that the same scheme stripping applies to file
        // statuses.
        from(paths);
        return this;
    }

    public AggregateBuilder aggregate(AggregateFunction... aggregateFunctions) {
        this.aggregateFunctionList.addAll(Arrays.asList(aggregateFunctions));
        return this;
    }

    public AggregateBuilder where(Condition... whereConditions) {
        this.whereClauseList.addAll(Arrays.asList(whereConditions));
        return this;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes alter the query itself.
     */
    public List<String> getInputPaths() {
        return this.paths;
    }

    public Transformation getGroupByTransformation() {
        return this.groupBy;
    }

    public List<HavingCondition> getHavingClauses() {
        return this.havingClauses;
    }

    public List<AggregateFunction> getAggregateFunctionList() {
        return this.aggregateFunctionList;
    }

    public List<Condition> getWhereClauseList() {
        return this.whereClauseList;
    }

    /**
     * Validate the query.
     */
    public void completed() {
        // The checks run in this order, so a query that lacks both paths and a groupBy reports the
        // missing paths first.
        if(0 == paths.size())
            throw new IllegalStateException("Missing input Files");
        if(null == groupBy)
            throw new IllegalStateException("null groupBy clause is not supported yet.");
        if(0 == aggregateFunctionList.size())
            throw new IllegalStateException("Missing aggregation functions");

    }

}
