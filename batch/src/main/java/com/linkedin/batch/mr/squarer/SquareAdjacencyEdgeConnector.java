/*
 * Pluggable rule that builds an output key and a merged edge map from two edges.
 */
package com.linkedin.batch.mr.squarer;

import java.util.Map;

public interface SquareAdjacencyEdgeConnector
{
    public Object getKey(Map<String, ?> edge1, 
                         Map<String, ?> edge2);
    
    public Map<String, ?> combine(Map<String, ?> edge1, 
                                  Map<String, ?> edge2);
}
