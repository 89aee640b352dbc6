package com.linkedin.batch.sequel;

/**
 * Enumeration representing the different types of join
 */
public enum JoinType {

  /**
   * Join with the requirements that each source have a tuple for the co-grouping key
   */
  INNER,

  /**
   * Join with the requirements that the left source have at least one tuple for the co-grouping key. This source will be
   * the left source in the join.
   */
  LEFT_OUTER,

  /**
   * Join where one of the sources will have at least one tuple, but it is not determined which source this will be.
   * Because of this, this is converted to a left outer join, but the joins are swapped to get this to work as a right
   * outer join if that is the table with the tuple.
   */
  RIGHT_OUTER,

  /**
   * Join with requirements that at least one source has at least one tuple for the co-grouping key
   */
  FULL_OUTER;
}
