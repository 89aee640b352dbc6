/*
 * Declares a one-method contract that turns one datum object into another.
 */
package com.linkedin.batch.jobs;

public interface StoreBuilderTransformation
{
    public Object transform(Object datum);
}
