package com.linkedin.batch.sequel;

import com.google.common.base.Objects;

import java.util.Map;

/**
 * A builder for conditions used to filter groups of records
 */
public class Conditions {

    /**
     * Create a condition that is true iff the given key matches the given value
     * 
     * @param key The key
     * @param value The value
     * @return The condition
     */
    public static Condition isEqual(final String key, final Object value) {
        return new Condition() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isSatisfied(Map<String, Object> m) {
                // Objects.equal is null-safe, so isEqual(key, null) matches rows where the key is
                // absent or mapped to null.
                return Objects.equal(m.get(key), value);
            }

            @Override
            public String toString() {
                return "isEqual(" + key + ", " + value + ")";
            }
        };
    }

    /**
     * Create a condition that is true iff the value for key is greater than value
     * 
     * @param key The key to check
     * @param value The value to compare
     * @return The condition
     */
    public static Condition greaterThan(final String key, final double value) {
        return new Condition() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isSatisfied(Map<String, Object> m) {
                // An absent or null value throws NullPointerException, and a non-numeric value
                // throws ClassCastException. The comparison is done in double, so longs above 2^53
                // lose precision: 2^53 + 1 converts to 2^53, and so it is not greater than 2^53.
                Number n1 = (Number) m.get(key);
                return n1.doubleValue() > value;
            }

            @Override
            public String toString() {
                return "greaterThan(" + key + ", " + value + ")";
            }
        };
    }

    /**
     * Create a condition that is true iff the value for the given key is less than the value
     * 
     * @param key The key to check
     * @param value The value to compare
     * @return The condition
     */
    public static Condition lessThan(final String key, final double value) {
        return new Condition() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isSatisfied(Map<String, Object> m) {
                // The same rules as greaterThan apply: null throws, non-numbers throw, and a NaN
                // on either side makes the result false.
                Number n = (Number) m.get(key);
                return n.doubleValue() < value;
            }

            @Override
            public String toString() {
                return "lessThan(" + key + ", " + value + ")";
            }
        };
    }

    /**
     * Create a condition that is true iff the value for the given key is null
     * 
     * @param field The key to check
     * @return The condition
     */
    public static Condition isNull(final String field) {
        return new Condition() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isSatisfied(Map<String, Object> m) {
                // An absent key and a key explicitly mapped to null both satisfy this.
                return m.get(field) == null;
            }

            @Override
            public String toString() {
                return "isNull(" + field + ")";
            }
        };
    }

    /**
     * Create a condition that is true iff the input condition is false
     * 
     * @param cond The cond to invert
     * @return The inverted condition
     */
    public static Condition not(final Condition cond) {
        return new Condition() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isSatisfied(Map<String, Object> m) {
                // This only inverts the result, so not(greaterThan(...)) still throws on a null
                // value instead of returning true.
                return !cond.isSatisfied(m);
            }

            @Override
            public String toString() {
                return "not(" + cond.toString() + ")";
            }
        };
    }

}
