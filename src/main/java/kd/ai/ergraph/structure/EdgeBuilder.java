/*
 * Fluent builder for edges: the setters collect an id, label, endpoints and properties, and build
 * creates an EdgeImpl bound to a graph.
 */
package kd.ai.ergraph.structure;

import java.util.HashMap;
import java.util.Map;

import kd.ai.ergraph.ERGraph;

/**
 * EdgeBuilder
 */
public final class EdgeBuilder {

    /**
     * The package-private constructor means outside code obtains a builder through Edge.builder().
     */
    EdgeBuilder() {}

    private long id;

    private String label;

    private Vertex outV;

    private Vertex inV;

    /**
     * Repeated property calls with the same key keep only the last value.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public EdgeBuilder id(long id) {
        this.id = id;
        return this;
    }

    public EdgeBuilder label(String label) {
        this.label = label;
        return this;
    }

    public EdgeBuilder outV(Vertex outV) {
        this.outV = outV;
        return this;
    }

    public EdgeBuilder inV(Vertex inV) {
        this.inV = inV;
        return this;
    }

    public EdgeBuilder property(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public EdgeBuilder properties(Map<String, Object> properties) {
        this.properties.putAll(properties);
        return this;
    }

    /**
     * Every call creates a new edge, and the builder's entries are copied into it. An unset id
     * stays 0 and unset endpoints stay null.
     */
    public Edge build(ERGraph g) {
        EdgeImpl edge = new EdgeImpl(g);
        edge.id(id);
        edge.label(label);
        edge.outV(outV);
        edge.inV(inV);
        edge.properties.putAll(properties);
        return edge;
    }
}
