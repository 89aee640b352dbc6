/*
 * Static factories for the aggregate functions a query can list: max, min, count, avg, sum and a
 * list collector. Each call returns a new serializable object with its own running state. The
 * reducer clears that state with resetState before each group, then feeds it record by record
 * through doAggregate. The same doAggregate handles two inputs: raw mapper records, which carry
 * the source column, and combiner outputs, which carry the partial result under the function's
 * output column name. This lets partial results be merged again.
 */
package com.linkedin.batch.sequel.aggregates;

import com.linkedin.batch.sequel.Transformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import voldemort.serialization.json.JsonTypes;

public class Aggregates implements Serializable {

    private static final long serialVersionUID = 1L;

    public static AggregateFunction max(final String keyName) {
        return new AggregateFunction() {

            private static final long serialVersionUID = 1L;

            private static final String aggregateFunctionName = "max";

            private Object max;

            @SuppressWarnings("unchecked")
            @Override
            public Object doAggregate(Map<String, Object> value) {

                // Reads the source column first and falls back to the output column, which holds a
                // combiner's partial maximum; all values must be Comparable to one another.
                Comparable updateValue = (Comparable) (null != value.get(keyName) ? value.get(keyName) : value.get(getOutputColumnName()));

                if(null == max) {
                    max = updateValue;
                } else
                    max = ((Comparable) max).compareTo(updateValue) > 0 ? max : updateValue;

                return max;
            }

            @Override
            public String getOutputColumnName() {
                return keyName + "-" + aggregateFunctionName;
            }

            @Override
            public void resetState() {
                max = null;

            }

            @Override
            public Object getOutputType() {
                // The schema type is FLOAT64 whatever type the compared column has.
                return JsonTypes.FLOAT64;
            }
        };
    }

    public static AggregateFunction min(final String keyName) {
        return new AggregateFunction() {

            private static final long serialVersionUID = 1L;

            private Object min = null;

            private static final String aggregateFunctionName = "min";

            @SuppressWarnings("unchecked")
            @Override
            public Object doAggregate(Map<String, Object> value) {

                // Uses the same fallback as max: a combiner's partial minimum sits under the
                // output column.
                Comparable updateValue = (Comparable) (null != value.get(keyName) ? value.get(keyName) : value.get(getOutputColumnName()));

                if(null == min) {
                    min = updateValue;
                } else
                    min = ((Comparable) min).compareTo(updateValue) < 0 ? min : updateValue;

                return min;
            }

            @Override
            public String getOutputColumnName() {
                return keyName + "-" + aggregateFunctionName;
            }

            @Override
            public void resetState() {
                min = null;

            }

            @Override
            public Object getOutputType() {
                return JsonTypes.FLOAT64;
            }
        };
    }

    public static AggregateFunction count() {
        return new AggregateFunction() {

            private static final long serialVersionUID = 1L;

            // Kept as an int, so a group's count wraps past Integer.MAX_VALUE.
            private int count = 0;

            private static final String aggregateFunctionName = "count";

            @Override
            public Object doAggregate(Map<String, Object> value) {

                // Adds one per record, or the partial count a combiner output carries.
                count += value.containsKey(getOutputColumnName()) ? ((Number) value.get(getOutputColumnName())).intValue() : 1;
                return count;
            }

            @Override
            public String getOutputColumnName() {
                // The name includes no column, so every count() instance writes the same count
                // column.
                return aggregateFunctionName;
            }

            @Override
            public void resetState() {
                count = 0;

            }

            @Override
            public Object getOutputType() {
                return JsonTypes.FLOAT64;
            }

        };
    }

    public static AggregateFunction avg(final String keyName) {
        return new AggregateFunction() {

            private static final long serialVersionUID = 1L;

            private static final String aggregateFunctionName = "avg";

            private double count = 0.0;

            // TODO: check NaN or overflow for long keyValue.
            private double totalSum = 0.0;

            @Override
            public Object doAggregate(Map<String, Object> value) {
                // Running mean over the records since reset. For example, 2, 4 and 9 give 15.0 / 3.0
                // = 5.0. A combiner's partial mean weighs as much as the records behind it.
                Number updateValue = (Number) (null != value.get(keyName) ? value.get(keyName) : value.get(getOutputColumnName()));
                // Weights come from combined-rows. For example, a combiner output with mean 5.0
                // over 3 rows, followed by one raw record of 9, gives count 4.0, totalSum 15.0 +
                // 9.0 = 24.0, and a result of 6.0.
                double rows = value.containsKey(AggregateJobReducer.COMBINED_ROWS) ? ((Number) value.get(AggregateJobReducer.COMBINED_ROWS)).doubleValue() : 1.0;
                count += rows;
                totalSum += updateValue.doubleValue() * rows;
                return totalSum / count;
            }

            @Override
            public String getOutputColumnName() {
                return keyName + "-" + aggregateFunctionName;
            }

            @Override
            public void resetState() {
                count = 0.0;
                totalSum = 0.0;
            }

            @Override
            public Object getOutputType() {
                return JsonTypes.FLOAT64;
            }

        };
    }

    public static AggregateFunction sum(final String keyName) {
        return new AggregateFunction() {

            private static final long serialVersionUID = 1L;

            private double totalSum = 0.0;

            private static final String aggregateFunctionName = "sum";

            @Override
            public Object doAggregate(Map<String, Object> value) {
                // A combiner's partial sum arrives under the output column and is added like any
                // record value. If neither column is present, doubleValue on null throws
                // NullPointerException.
                Number updateValue = (Number) (null != value.get(keyName) ? value.get(keyName) : value.get(getOutputColumnName()));
                totalSum += updateValue.doubleValue();
                return totalSum;
            }

            @Override
            public String getOutputColumnName() {
                return keyName + "-" + aggregateFunctionName;
            }

            @Override
            public void resetState() {
                totalSum = 0.0;
            }

            @Override
            public Object getOutputType() {
                return JsonTypes.FLOAT64;
            }

        };
    }

    public static AggregateFunction aggregateAsList(final Transformation transformation, final String listName, final Object elementType,
            final boolean checkDistinctValues) {
        return new AggregateFunction() {

            final long serialVersionUID = 1L;

            // Caps the list at 32766 entries, one below Short.MAX_VALUE; once the cap is reached,
            // later records are ignored.
            final int maxListSize = Short.MAX_VALUE - 1;

            // Null until resetState runs, so resetState must be called before the first
            // doAggregate.
            List<Object> aggregateList;

            @Override
            public Object doAggregate(Map<String, Object> value) {

                if(aggregateList.size() < maxListSize) {
                    // A combiner output holds the partial list under listName, which is also the
                    // output column; a mapper record lacks that key.
                    if(value.containsKey(getOutputColumnName()))
                        addCombinerValue(value);
                    else
                        addMapperValue(value);
                }
                return aggregateList;

            }

            private void addMapperValue(Map<String, Object> value) {
                Map updateValue = transformation.transform(value);
                // With checkDistinctValues set, duplicates are found by equals through a linear
                // scan of the list.
                if(!checkDistinctValues || !aggregateList.contains(updateValue))
                    aggregateList.add(updateValue);
            }

            private void addCombinerValue(Map<String, Object> value) {

                // capacity counts entries examined, not entries added, so skipped duplicates still
                // use up room. For example, with 10 free slots only the first 10 incoming entries
                // are considered.
                int capacity = maxListSize - aggregateList.size();
                List<Object> valueList = (List<Object>) value.get(listName);

                for(int i = 0; (i < valueList.size()) && (capacity > 0); i++, capacity--) {
                    Object newEntry = valueList.get(i);
                    if(!checkDistinctValues || !aggregateList.contains(newEntry))
                        aggregateList.add(newEntry);
                }
            }

            @Override
            public String getOutputColumnName() {
                return listName;
            }

            @Override
            public void resetState() {
                aggregateList = new ArrayList<Object>();
            }

            @Override
            public Object getOutputType() {
                // A one-element list is the JSON schema form for a list whose elements have type
                // elementType.
                return Arrays.asList(new Object[] { elementType });
            }

        };
    }

}
