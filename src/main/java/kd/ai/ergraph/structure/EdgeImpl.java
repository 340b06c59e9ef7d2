/*
 * Edge that is both a data holder and a one-edge traversal. Its outV and inV fields carry the
 * endpoints, and the setters are used by EdgeBuilder. Every traversal method starts a fresh
 * g.E(id()) and delegates to it, so queries read the graph by this edge's id, not the fields held
 * here.
 */
package kd.ai.ergraph.structure;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.structure.traversal.EdgeTraversal;
import kd.ai.ergraph.structure.traversal.Traversal;
import kd.ai.ergraph.structure.traversal.VertexTraversal;

public class EdgeImpl extends ElementImpl implements Edge, EdgeTraversal {

    /**
     * Both endpoints are serialized by Jackson as part of the edge.
     */
    @JsonProperty
    private Vertex outV;

    @JsonProperty
    private Vertex inV;

    public EdgeImpl(ERGraph g) {
        super(g);
    }

    /**
     * Calling outV() with no arguments resolves to this getter, not to the varargs traversal, so
     * it returns the stored vertex without querying.
     */
    @Override
    public Vertex outV() {
        return outV;
    }

    @Override
    public Vertex inV() {
        return inV;
    }

    public void inV(Vertex inV) {
        this.inV = inV;
    }

    public void outV(Vertex outV) {
        this.outV = outV;
    }

    @Override
    public EdgeTraversal has(String key, Object value, Object...otherKeyValues) {
        return g.E(id()).has(key, value, otherKeyValues);
    }

    @Override
    public EdgeTraversal hasLabel(String label) {
        return g.E(id()).hasLabel(label);
    }

    @Override
    public EdgeTraversal hasId(long id, long...otherIds) {
        return g.E(id()).hasId(id, otherIds);
    }


    @Override
    public Traversal<Object> values(String...propertyKeys) {
        return g.E(id()).values(propertyKeys);
    }

    @Override
    public Traversal<Map<String, Object>> valueMap(String...properties) {
        return g.E(id()).valueMap(properties);
    }

    @Override
    public List<Edge> toList() {
        // The returned edges come from the graph, so they may differ from this instance's
        // in-memory properties.
        return g.E(id()).toList();
    }

    @Override
    public Edge first() {
        return g.E(id()).first();
    }

    @Override
    public long count() {
        return g.E(id()).count();
    }

    @Override
    public EdgeTraversal fetch() {
        return g.E(id()).fetch();
    }

    @Override
    public EdgeTraversal limit(int limit) {
        return g.E(id()).limit(limit);
    }

    @Override
    public EdgeTraversal dedup() {
        return g.E(id()).dedup();
    }

    /**
     * To traverse from the edge with no labels, use g.E(id()).outV(); a bare outV() call picks the
     * field getter above.
     */
    @Override
    public VertexTraversal outV(String...vertexLabels) {
        return g.E(id()).outV(vertexLabels);
    }

    @Override
    public VertexTraversal inV(String...vertexLabels) {
        return g.E(id()).inV(vertexLabels);
    }

    @Override
    public VertexTraversal bothV(String...vertexLabels) {
        return g.E(id()).bothV(vertexLabels);
    }

}
