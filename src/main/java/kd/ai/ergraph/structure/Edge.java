/*
 * Graph element linking an out-vertex to an in-vertex.
 */
package kd.ai.ergraph.structure;

/**
 * Edge
 */
public interface Edge extends Element {
    static EdgeBuilder builder() {
        return new EdgeBuilder();
    }

    Vertex outV();

    Vertex inV();
}
