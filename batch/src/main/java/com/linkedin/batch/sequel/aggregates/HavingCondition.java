/*
 * Pairs an AggregateFunction with a test applied to its aggregated value.
 */
package com.linkedin.batch.sequel.aggregates;

import java.io.Serializable;

public interface HavingCondition extends Serializable{
  AggregateFunction getAggreagteFunction();
  boolean isSatisfied(Object val);
}
