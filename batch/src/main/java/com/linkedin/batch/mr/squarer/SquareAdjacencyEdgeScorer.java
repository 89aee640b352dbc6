/*
 * Pluggable stateful scorer: it takes edges one at a time, scores them, filters, and resets.
 */
package com.linkedin.batch.mr.squarer;

import java.util.Map;

public interface SquareAdjacencyEdgeScorer
{
    public void update(Map<String, ?> edge);
    
    public Map<String, ?> score();
    
    public void reset();
    
    public boolean shouldCollect(Map<String, ?> score);
}
