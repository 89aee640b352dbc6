package com.linkedin.batch.sequel;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable so that conditions can be carried inside a serialized JoinBuilder.
 */
public interface Condition extends Serializable {

    /**
     * Determine if the boolean condition is satisfied for our row
     * 
     * @param m The row to check
     * @return True iff the condition is satisfied
     */
    public boolean isSatisfied(Map<String, Object> m);

}
