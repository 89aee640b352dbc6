/*
 * Class-level annotation carrying a key and a value string, kept at runtime so reflection can read
 * it.
 */
package com.linkedin.batch.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InputSchema {
    String key();
    String value();
}
