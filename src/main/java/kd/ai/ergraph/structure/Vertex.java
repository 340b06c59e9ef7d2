/*
 * Vertex type for the graph, with a factory that opens a new VertexBuilder.
 */
package kd.ai.ergraph.structure;

public interface Vertex extends Element {
    static VertexBuilder builder() {
        return new VertexBuilder();
    }
}
