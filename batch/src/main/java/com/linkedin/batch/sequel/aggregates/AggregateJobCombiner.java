package com.linkedin.batch.sequel.aggregates;

/* runs the reducer logic as the combiner stage */
@SuppressWarnings("unchecked")
public class AggregateJobCombiner extends AggregateJobReducer {

    /**
     * Runs the reducer code with having filtering skipped and having columns kept. Its output is
     * tagged 2 so the next step decodes it with the combiner schema.
     */
    @Override
    public boolean isCombiner() {
        return true;
    }

}
