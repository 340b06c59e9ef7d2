/*
 * Maps each kind of query result to the Java element type it yields.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.Map;

import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.Vertex;

enum QueryResultType {
    VERTEX(Vertex.class),
    EDGE(Edge.class),
    VALUES(Object.class),
    VALUE_MAP(Map.class),
    COUNT(Long.class)
    ;
    private final Class<?> elementType;
    QueryResultType(Class<?> elementType) {
        this.elementType = elementType;
    }

    public <E> Class<E> getElementType() {
        return (Class<E>)elementType;
    }

    /**
     * Matches by identity, so only the exact listed classes match. A subclass or any other class
     * throws IllegalArgumentException.
     */
    static QueryResultType of(Class<?> cls) {
        for (QueryResultType type : values()) {
            if (type.elementType == cls) return type;
        }
        throw new IllegalArgumentException("QueryType tot found for elementType: " + cls);
    }
}
