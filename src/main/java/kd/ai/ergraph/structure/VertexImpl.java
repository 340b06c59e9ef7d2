/*
 * Vertex implementation that also acts as the start of a vertex traversal. Every traversal method
 * begins a fresh traversal with g.V(id()) on the graph given at construction and applies the one
 * requested step. As a result, calls such as count() or first() go through the graph with this
 * vertex's id rather than reading this object's fields, and no two calls share traversal state.
 * Steps cannot be chained on the vertex itself; further steps go on the returned traversal.
 */
package kd.ai.ergraph.structure;

import java.util.List;
import java.util.Map;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.structure.traversal.EdgeTraversal;
import kd.ai.ergraph.structure.traversal.Traversal;
import kd.ai.ergraph.structure.traversal.VertexTraversal;

public class VertexImpl extends ElementImpl implements Vertex, VertexTraversal {

    /**
     * The graph is handed to ElementImpl and is the g used by every delegating method below.
     */
    public VertexImpl(ERGraph g) {
        super(g);
    }

    @Override
    public VertexTraversal has(String key, Object value, Object... otherKeyValues) {
        return g.V(id()).has(key, value, otherKeyValues);
    }

    @Override
    public VertexTraversal hasLabel(String label) {
        return g.V(id()).hasLabel(label);
    }

    @Override
    public VertexTraversal hasId(long id, long... otherIds) {
        return g.V(id()).hasId(id, otherIds);
    }

    @Override
    public Traversal<Object> values(String... properties) {
        return g.V(id()).values(properties);
    }

    @Override
    public Traversal<Map<String, Object>> valueMap(String... properties) {
        return g.V(id()).valueMap(properties);
    }

    @Override
    public List<Vertex> toList() {
        return g.V(id()).toList();
    }

    @Override
    public Vertex first() {
        return g.V(id()).first();
    }

    @Override
    public long count() {
        return g.V(id()).count();
    }

    @Override
    public VertexTraversal fetch() {
        return g.V(id()).fetch();
    }

    @Override
    public VertexTraversal limit(int limit) {
        return g.V(id()).limit(limit);
    }

    @Override
    public VertexTraversal dedup() {
        return g.V(id()).dedup();
    }

    @Override
    public VertexTraversal out(String... edgeLabels) {
        return g.V(id()).out(edgeLabels);
    }

    @Override
    public VertexTraversal in(String... edgeLabels) {
        return g.V(id()).in(edgeLabels);
    }

    @Override
    public VertexTraversal both(String... edgeLabels) {
        return g.V(id()).both(edgeLabels);
    }

    @Override
    public EdgeTraversal outE(String... edgeLabels) {
        return g.V(id()).outE(edgeLabels);
    }

    @Override
    public EdgeTraversal inE(String... edgeLabels) {
        return g.V(id()).inE(edgeLabels);
    }

    @Override
    public EdgeTraversal bothE(String... edgeLabels) {
        return g.V(id()).bothE(edgeLabels);
    }
}
