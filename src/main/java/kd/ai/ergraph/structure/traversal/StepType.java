/*
 * Step kinds: starts, vertex and edge navigation, filters, and result-shaping operations.
 */
package kd.ai.ergraph.structure.traversal;

public enum StepType {
    VERTEX_START, EDGE_START, OUT, IN, BOTH
    , OUT_E, IN_E, BOTH_E, IN_V, OUT_V, BOTH_V
    , HAS_PROPERTY, HAS_LABEL, HAS_ID, LIMIT, DEDUP, COUNT, VALUES, VALUE_MAP, FETCH, ORDER_BY
}
