package com.linkedin.batch.sequel.aggregates;

import java.io.Serializable;
import java.util.Map;

/**
 * Implementations hold state and are serialized into the job. One instance accumulates a whole
 * group between resetState() calls. doAggregate may receive a combiner output, which carries the
 * partial result under getOutputColumnName().
 */
public interface AggregateFunction extends Serializable {

    /**
     * reset all internal fields 
     */
    public void resetState();

    /**
     * returns the output column name of this aggregation.
     */
    public String getOutputColumnName();

    /**
     * Update the aggregate function value of the underlying function 
     * based on the value of 'value'. The 'value' is the value 
     * that is read from the input file.
     * 
     * Return the current aggregate value.
     */
    public Object doAggregate(Map<String, Object> value);

    /**
     * Returns the output type. This is useful for the combiner step where
     * the aggregate value would be read as input again.
     * So when the aggregate map value schema to the combiner is written as 
     * a part of the jobConf, then this function can be used 
     * to read the aggregate map value.
     * 
     */
    public Object getOutputType();
}
