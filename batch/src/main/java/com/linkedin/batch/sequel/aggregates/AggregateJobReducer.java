package com.linkedin.batch.sequel.aggregates;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
import com.linkedin.batch.sequel.Transformation;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

import voldemort.serialization.json.JsonTypeDefinition;
import voldemort.serialization.json.JsonTypeSerializer;
import voldemort.serialization.json.JsonTypes;
import voldemort.utils.ByteUtils;

@SuppressWarnings("unchecked")
public class AggregateJobReducer implements Reducer<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    /**
     * Combiner output column with the number of records behind each partial result; avg weighs its
     * partial averages by it.
     */
    public static final String COMBINED_ROWS = "combined-rows";

    private AggregateBuilder query;

    private JsonTypeSerializer valueSerializer;

    private JsonTypeSerializer reducerOutputValueSerializer;

    /**
     * Reducer schema plus the having-only columns and the combined row count. It also decodes
     * incoming tag-2 values.
     */
    private JsonTypeSerializer combinerOutputValueSerializer;

    /**
     * Is this reducer instance used as Hadoop based combiner. 
     * It is used in AggregateJobReducer Class reduce method in 2 ways.
     * One is to determine if aggregate values should be passed through filtering and also for 
     * keeping only those field members who are a part of final groupBy output schema.
     * 
     * @return true if this is used as a combiner. 
     */
    public boolean isCombiner() {
        return false;
    }

    @Override
    public void reduce(BytesWritable key, Iterator<BytesWritable> valueBytes, OutputCollector<BytesWritable, BytesWritable> output, Reporter reporter)
            throws IOException {

        /* if combiner, then no having filtering */
        Map<String, Object> aggregateValMap = doAllAggregates(valueBytes);
        // A combiner sees only part of a group, and a partial aggregate can fail a condition the
        // full group passes. So having is applied only in the final reduce.
        if(isCombiner() || passHaving(aggregateValMap)) {
            if(isCombiner()) {

                /* combiner should not remove having columns */
                BytesWritable writable = new BytesWritable(combinerOutputValueSerializer.toBytes(aggregateValMap));
                // Tag 2 marks combiner output, which carries having columns, so the reducer
                // decodes it with the combiner schema.
                HadoopUtils.appendTag(writable, AggregateJob.COMBINER);
                output.collect(key, writable);

            } else {
                /* final aggregate values after having clause */
                Object outputValue = removeHavingValues(aggregateValMap);
                /* write final results without having values */
                output.collect(key, new BytesWritable(reducerOutputValueSerializer.toBytes(outputValue)));
            }

        }

    }

    /**
     * Drops every having column by name, except one whose name equals a selected aggregate's
     * output name, and the combined row count.
     */
    private Map<String, Object> removeHavingValues(Map<String, Object> aggregateValMap) {

        HashSet<String> selected = new HashSet<String>();
        for(AggregateFunction aggregateFunc: query.getAggregateFunctionList())
            selected.add(aggregateFunc.getOutputColumnName());
        for(HavingCondition having: query.getHavingClauses())
            if(!selected.contains(having.getAggreagteFunction().getOutputColumnName()))
                aggregateValMap.remove(having.getAggreagteFunction().getOutputColumnName());
        aggregateValMap.remove(COMBINED_ROWS);

        return aggregateValMap;
    }

    /**
     * All having conditions must pass, each tested against its function's column. With no
     * conditions every group passes.
     */
    private boolean passHaving(Map<String, Object> aggregateValMap) {

        for(HavingCondition having: query.getHavingClauses())
            if(!having.isSatisfied(aggregateValMap.get(having.getAggreagteFunction().getOutputColumnName())))
                return false;

        return true;
    }

    @Override
    public void configure(JobConf job) {

        query = (AggregateBuilder) HadoopUtils.readSerializableFromCache(job);

        /* written by AggregateJob */
        JsonTypeDefinition valueType = JsonTypeDefinition.fromJson(job.getRaw("aggregate.value.schema"));
        valueSerializer = new JsonTypeSerializer(valueType);

        Transformation groupBy = query.getGroupByTransformation();
        // Records the output key schema, the groupBy type, in the task's conf.
        job.set("reducer.output.key.schema", groupBy.getType(valueType).toString());

        /* output value schema starts with the groupBy columns */
        Map<String, Object> outputSchemaMap = new HashMap<String, Object>();
        // The cast requires the groupBy type to be a record (a map of field name to type).
        outputSchemaMap.putAll((Map<String, Object>) groupBy.getType(valueType).getType());

        /* update aggregate function output schema */
        outputSchemaMap = computeReducerOutputSchemaMap(outputSchemaMap);
        // The map is copied here because computeCombinerOutputSchemaMap mutates the same map next.
        // Without the copy, the reducer schema would include having columns.
        JsonTypeDefinition reducerOutputValueType = new JsonTypeDefinition(ImmutableMap.copyOf(outputSchemaMap));

        /* update combiner output schema */
        outputSchemaMap = computeCombinerOutputSchemaMap(outputSchemaMap);
        JsonTypeDefinition combinerOutputValueType = new JsonTypeDefinition(ImmutableMap.copyOf(outputSchemaMap));

        reducerOutputValueSerializer = new JsonTypeSerializer(reducerOutputValueType);
        combinerOutputValueSerializer = new JsonTypeSerializer(combinerOutputValueType);

        /* reducer outputs the correct value */
        if(isCombiner())
            job.set("reducer.output.value.schema", combinerOutputValueType.toString());
        else
            job.set("reducer.output.value.schema", reducerOutputValueType.toString());

    }

    /**
     * Existing names win. An aggregate named like a groupBy column keeps the groupBy column's
     * type.
     */
    private Map<String, Object> computeReducerOutputSchemaMap(Map<String, Object> parentMap) {
        for(AggregateFunction aggregateFunction: query.getAggregateFunctionList()) {
            if(!parentMap.containsKey(aggregateFunction.getOutputColumnName()))
                parentMap.put(aggregateFunction.getOutputColumnName(), aggregateFunction.getOutputType());
        }
        return parentMap;
    }

    private Map<String, Object> computeCombinerOutputSchemaMap(Map<String, Object> parentMap) {
        for(HavingCondition having: query.getHavingClauses()) {
            if(!parentMap.containsKey(having.getAggreagteFunction().getOutputColumnName()))
                parentMap.put(having.getAggreagteFunction().getOutputColumnName(), having.getAggreagteFunction().getOutputType());
        }
        parentMap.put(COMBINED_ROWS, JsonTypes.INT64);
        return parentMap;
    }

    @Override
    public void close() throws IOException {}

    /**
     * Aggregate functions are shared across reduce calls, so their state is reset before each
     * group.
     */
    private Map<String, Object> doAllAggregates(Iterator<BytesWritable> valueBytes) {

        Iterator<Map<String, Object>> valueIterator = getAggregateIterator(valueBytes);
        Map<String, Object> aggregateValMap = new HashMap<String, Object>();
        resetAllUniqueAggregates();
        while(valueIterator.hasNext()) {
            Map<String, Object> value = valueIterator.next();
            aggregateValMap = updateAggregateValMap(aggregateValMap, value);
        }
        return aggregateValMap;
    }

    /**
     * Every call overwrites the map with the running results, so after the last value it holds the
     * group totals.
     */
    private Map<String, Object> updateAggregateValMap(Map<String, Object> updateMap, Map<String, Object> value) {

        HashSet<String> uniqueAggregateFuncs = new HashSet<String>();
        try {
            for(AggregateFunction aggregateFunc: query.getAggregateFunctionList()) {
                updateMap.put(aggregateFunc.getOutputColumnName(), aggregateFunc.doAggregate(value));
                uniqueAggregateFuncs.add(aggregateFunc.getOutputColumnName());
            }
            for(HavingCondition havingCondition: query.getHavingClauses()) {
                if(!uniqueAggregateFuncs.contains(havingCondition.getAggreagteFunction().getOutputColumnName())) {
                    updateMap.put(havingCondition.getAggreagteFunction().getOutputColumnName(), havingCondition.getAggreagteFunction().doAggregate(value));
                }
            }

            // A mapper record counts one row, a combiner output the rows it combined.
            long rows = updateMap.containsKey(COMBINED_ROWS) ? (Long) updateMap.get(COMBINED_ROWS) : 0;
            updateMap.put(COMBINED_ROWS, rows + (value.containsKey(COMBINED_ROWS) ? (Long) value.get(COMBINED_ROWS) : 1));

            // The key columns are written after the aggregates, so a same-named aggregate column
            // is overwritten by the key value.
            Map<String, Object> key = query.getGroupByTransformation().transform(value);
            updateMap.putAll(key);
            return updateMap;
        } catch(Exception e) {
            // Prints the offending record, then fails the task.
            System.out.println("Exception in AggregateJobReducer doAllAggrgeates for value:" + value);
            throw new RuntimeException(e);
        }

    }

    private void resetAllUniqueAggregates() {
        HashSet<String> uniqueAggregateFuncs = new HashSet<String>();
        for(AggregateFunction aggregateFunc: query.getAggregateFunctionList()) {
            if(!uniqueAggregateFuncs.contains(aggregateFunc.getOutputColumnName())) {
                aggregateFunc.resetState();
            }
        }

        for(HavingCondition havingCondition: query.getHavingClauses()) {
            if(!uniqueAggregateFuncs.contains(havingCondition.getAggreagteFunction().getOutputColumnName())) {
                havingCondition.getAggreagteFunction().resetState();
            }
        }

    }

    /**
     * Decodes values lazily, one per next(), so a group is never fully held as objects.
     */
    private Iterator<Map<String, Object>> getAggregateIterator(final Iterator<BytesWritable> valueBytes) {

        return new AbstractIterator<Map<String, Object>>() {
            @Override
            protected Map<String, Object> computeNext() {
                if(valueBytes.hasNext()) {
                    BytesWritable val = valueBytes.next();
                    Object valObject = null;

                    /*
                     * This iterator removes the tag from the input values
                     * before giving them to the reducer. The combiner,
                     * however, outputs tag with the values.
                     */

                    switch(HadoopUtils.readTag(val)) {

                        /* MAPPER Tag */
                        case AggregateJob.MAPPER:
                            // getLength() is used, not the array length, because the backing array
                            // can be longer. The last 4 bytes are the tag.
                            valObject = valueSerializer.toObject(ByteUtils.copy(val.get(), 0, val.getLength() - 4));
                            break;

                        /* COMBINER Tag */
                        case AggregateJob.COMBINER:
                            valObject = combinerOutputValueSerializer.toObject(ByteUtils.copy(val.get(), 0, val.getLength() - 4));
                            break;

                        /* Unknown tag. */
                        default:
                            // Any tag other than 1 or 2 fails the task.
                            throw new RuntimeException("Read unknown tag type !!");
                    }

                    return (Map<String, Object>) valObject;
                }

                return endOfData();
            }
        };

    }

}
