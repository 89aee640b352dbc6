/*
 * Builds HavingConditions that accept a grouped List value only when its size lies within lower
 * and upper, both inclusive, each paired with the given AggregateFunction.
 */
package com.linkedin.batch.sequel.aggregates;

import java.io.Serializable;
import java.util.List;

public class DefaultHavingConditions implements Serializable {

  public HavingCondition FilterLengthCondition(final int lower, final int upper,
                                                      final AggregateFunction aggregateFunction) {
    return new HavingCondition() {
      @Override
      public AggregateFunction getAggreagteFunction() {
        return aggregateFunction;
      }

      @Override
      public boolean isSatisfied(Object val) {
        // A value that is not a List throws ClassCastException here; with lower 2 and upper 5, a
        // 5-element list passes and a 6-element list fails.
        int length = ((List) val).size();
        return length >= lower && length <= upper;
      }
    };
  }

}
