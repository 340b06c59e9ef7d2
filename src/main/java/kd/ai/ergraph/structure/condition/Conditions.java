/*
 * Static factories that create a new ConditionImpl for each CP operator. Single-value operators
 * store one parameter, and between and outside store start then end. within and without merge a
 * required first value with the varargs through ObjectUtil.toArray, so these two cannot be called
 * with no value. A new object per call matters because and and or mutate the condition they are
 * called on.
 */
package kd.ai.ergraph.structure.condition;

import kd.ai.ergraph.utils.ObjectUtil;

public interface Conditions {

    /**
     * value > parameter
     */
    static Condition gt(Object value) {
        return new ConditionImpl(CP.GT, value);
    }

    /**
     * value >= parameter
     */
    static Condition ge(Object value) {
        return new ConditionImpl(CP.GE, value);
    }

    /**
     * value < parameter
     */
    static Condition lt(Object value) {
        return new ConditionImpl(CP.LT, value);
    }

    /**
     * value <= parameter
     */
    static Condition le(Object value) {
        return new ConditionImpl(CP.LE, value);
    }

    /**
     * value = parameter
     */
    static Condition eq(Object value) {
        return new ConditionImpl(CP.EQ, value);
    }

    /**
     * value like parameter
     */
    static Condition like(Object value) {
        return new ConditionImpl(CP.LIKE, value);
    }

    /**
     * value not like parameter
     */
    static Condition unlike(Object value) {
        return new ConditionImpl(CP.UNLIKE, value);
    }

    /**
     * value != parameter
     */
    static Condition ne(Object value) {
        return new ConditionImpl(CP.NE, value);
    }

    /**
     * value in parameters
     */
    static Condition within(Object start, Object... parameters) {
        return new ConditionImpl(CP.WITHIN, ObjectUtil.toArray(start, parameters));
    }

    /**
     * value not in parameters
     */
    static Condition without(Object start, Object... parameters) {
        return new ConditionImpl(CP.WITHOUT, ObjectUtil.toArray(start, parameters));
    }

    /**
     * value between start and end
     */
    static Condition between(Object start, Object end) {
        // Start and end are kept in the order given; nothing here checks that start is below end.
        return new ConditionImpl(CP.BETWEEN, start, end);
    }

    /**
     * value not between start and end
     */
    static Condition outside(Object start, Object end) {
        return new ConditionImpl(CP.OUTSIDE, start, end);
    }
}
