/*
 * Key and value name the job props entries holding a class's output schemas, read at runtime by
 * AbstractJsonHadoopJob.
 */
package com.linkedin.batch.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OutputSchema {
    String key();
    String value();
}
