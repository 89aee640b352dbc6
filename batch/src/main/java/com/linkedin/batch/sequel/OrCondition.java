/*
 * Condition that holds when any child condition is satisfied by the record, checked in order and
 * stopping at the first true; with no children it is never satisfied. Children are copied into an
 * immutable list, so later changes to the caller's list have no effect.
 */
package com.linkedin.batch.sequel;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OrCondition implements Condition {
  private static final long serialVersionUID = 1L;
  private final List<Condition> conditions;

  public OrCondition(Condition... condition) {
    this(Arrays.asList(condition));
  }

  public OrCondition(List<Condition> conds) {
    conditions = ImmutableList.copyOf(conds);
  }

  @Override
  public boolean isSatisfied(Map<String, Object> m) {
    // iterate through the conditions and if one returns true, return true
    for(Condition cond: conditions) {
      if(cond.isSatisfied(m))
        return true;
    }
    return false;
  }

}
