/*
 * Builds edge traversals by copying the current step list, appending one QueryStep and returning a
 * new traversal, so earlier instances keep their own list and can be branched. inV, outV and bothV
 * hand the extended list to VertexTraversalImpl, which puts SQL generation back into vertex
 * context. fetch, limit and dedup reuse the superclass logic and only narrow the return type.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.utils.ObjectUtil;

/**
 * 边的遍历实现
 *
 */
public class EdgeTraversalImpl extends DefaultTraversal<Edge> implements EdgeTraversal {

    /**
     * Starting point: a single EDGE_START step carrying the given ids.
     */
    public static EdgeTraversalImpl create(ERGraph g, long... ids) {
        return new EdgeTraversalImpl(g, Collections.singletonList(new QueryStep(StepType.EDGE_START, ObjectUtil.toArray(ids))));
    }

    EdgeTraversalImpl(ERGraph g, List<QueryStep> steps) {
        super(g, steps, QueryResultType.EDGE);
    }

    public EdgeTraversal has(String key, Object value) {
        return has(key, value, new Object[]{});
    }

    @Override
    public EdgeTraversal has(String key, Object value, Object... otherKeyValues) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // Key, value and the extra pairs are flattened into one array, the alternating layout that
        // HAS_PROPERTY SQL generation reads.
        newSteps.add(new QueryStep(StepType.HAS_PROPERTY, ObjectUtil.toArray(key, value, otherKeyValues)));
        return new EdgeTraversalImpl(g, newSteps);
    }

    @Override
    public EdgeTraversal hasLabel(String label) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.HAS_LABEL, label));
        return new EdgeTraversalImpl(g, newSteps);
    }

    public EdgeTraversal hasId(long id) {
        return hasId(id, new long[]{});
    }

    @Override
    public EdgeTraversal hasId(long id, long... otherIds) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.HAS_ID, ObjectUtil.toArray(id, otherIds)));
        return new EdgeTraversalImpl(g, newSteps);
    }

    @Override
    public EdgeTraversal fetch() {
        return (EdgeTraversal) super.fetch();
    }

    @Override
    public EdgeTraversal limit(int limit) {
        return (EdgeTraversal) super.limit(limit);
    }

    @Override
    public EdgeTraversal dedup() {
        return (EdgeTraversal) super.dedup();
    }

    public VertexTraversal inV() {
        // An empty label array is passed; per the interface, no labels means all in vertices.
        return inV(new String[0]);
    }

    public VertexTraversal inV(String vertexLabel) {
        return inV(new String[]{vertexLabel});
    }

    @Override
    public VertexTraversal inV(String... vertexLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // The labels are copied into a fresh Object[] that becomes the step's parameters.
        newSteps.add(new QueryStep(StepType.IN_V, Arrays.asList(vertexLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

    public VertexTraversal outV() {
        return outV(new String[0]);
    }

    public VertexTraversal outV(String vertexLabel) {
        return outV(new String[]{vertexLabel});
    }

    @Override
    public VertexTraversal outV(String... vertexLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.OUT_V, Arrays.asList(vertexLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

    public VertexTraversal bothV() {
        return bothV(new String[0]);
    }

    public VertexTraversal bothV(String vertexLabel) {
        return bothV(new String[]{vertexLabel});
    }

    @Override
    public VertexTraversal bothV(String... vertexLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.BOTH_V, Arrays.asList(vertexLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

}
