/*
 * Builds vertex queries as a list of QueryStep objects. Each chaining method copies the current
 * steps, appends one new step and wraps the copy in a new traversal, so earlier traversals never
 * change and can be branched. Moving onto edges hands the copied list to EdgeTraversalImpl, which
 * changes the result type while keeping the history. The convenience overloads only adapt their
 * arguments to the varargs forms.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.structure.Vertex;
import kd.ai.ergraph.utils.ObjectUtil;

public class VertexTraversalImpl extends DefaultTraversal<Vertex> implements VertexTraversal {
    /**
     * Starts a query with one VERTEX_START step whose parameters come from the ids. The singleton
     * list is never modified, because every step method here copies it first.
     */
    public static VertexTraversalImpl create(ERGraph g, long... ids) {
        return new VertexTraversalImpl(g, Collections.singletonList(new QueryStep(StepType.VERTEX_START, ObjectUtil.toArray(ids))));
    }

    VertexTraversalImpl(ERGraph g, List<QueryStep> steps) {
        super(g, steps, QueryResultType.VERTEX);
    }

    /**
     * Single-pair form of has: passes an empty array so that no extra key-value pairs are added.
     */
    public VertexTraversal has(String key, Object value) {
        return has(key, value, new Object[0]);
    }

    @Override
    public VertexTraversal has(String key, Object value, Object... otherKeyValues) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // The new HAS_PROPERTY step takes key, value and the extra pairs through
        // ObjectUtil.toArray.
        newSteps.add(new QueryStep(StepType.HAS_PROPERTY, ObjectUtil.toArray(key, value, otherKeyValues)));
        return new VertexTraversalImpl(g, newSteps);
    }

    // G.V().hasLabel()
    @Override
    public VertexTraversal hasLabel(String label) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // The label is the step's only parameter, which keepLabelFilter later reads as
        // parameters[0].
        newSteps.add(new QueryStep(StepType.HAS_LABEL, label));
        return new VertexTraversalImpl(g, newSteps);
    }

    public VertexTraversal hasId(long id) {
        // Passes an empty long array so that no extra ids are added.
        return hasId(id, new long[0]);
    }

    @Override
    public VertexTraversal hasId(long id, long... otherIds) {
        List<QueryStep> newSteps  = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.HAS_ID, ObjectUtil.toArray(id, otherIds)));
        return new VertexTraversalImpl(g, newSteps);
    }

    @Override
    public VertexTraversal fetch() {
        // The cast assumes DefaultTraversal.fetch returns an instance of this type; otherwise it
        // fails with ClassCastException.
        return (VertexTraversal)super.fetch();
    }

    @Override
    public VertexTraversal limit(int limit) {
        // Uses the same narrowing cast as fetch.
        return (VertexTraversal)super.limit(limit);
    }

    @Override
    public VertexTraversal dedup() {
        return (VertexTraversal)super.dedup();
    }

    // =======================
    // 以下为基础遍历接口

    // 口诀：我可以直接到达，所以对于我来说是out

    /**
     * A.out() 出边且其它顶点，返回该顶点信息
     */
    public VertexTraversal out() {
        // An empty label array yields an OUT step with empty parameters, so no edge label filter
        // is recorded.
        return out(new String[0]);
    }

    public VertexTraversal out(String edgeLabel) {
        return out(new String[]{edgeLabel});
    }

    @Override
    public VertexTraversal out(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // Arrays.asList(...).toArray() gives the step an Object array of the labels. A null label
        // passed to out(String) is kept as a null parameter.
        newSteps.add(new QueryStep(StepType.OUT, Arrays.asList(edgeLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

    /**
     * A.in() 入边且其它顶点，返回该顶点信息
     */
    public VertexTraversal in() {
        return in(new String[0]);
    }

    public VertexTraversal in(String edgeLabel) {
        return in(new String[]{edgeLabel});
    }

    @Override
    public VertexTraversal in(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // Same as out, but records an IN step.
        newSteps.add(new QueryStep(StepType.IN, Arrays.asList(edgeLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

    /**
     * A.both() 出边+入边且其它顶点，返回该顶点信息
     */
    public VertexTraversal both() {
        return both(new String[0]);
    }

    public VertexTraversal both(String edgeLabel) {
        return both(new String[]{edgeLabel});
    }

    @Override
    public VertexTraversal both(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // BOTH covers both directions in one step instead of two.
        newSteps.add(new QueryStep(StepType.BOTH, Arrays.asList(edgeLabels).toArray()));
        return new VertexTraversalImpl(g, newSteps);
    }

    /**
     * A.outE() 出边
     */
    public EdgeTraversal outE() {
        return outE(new String[0]);
    }

    public EdgeTraversal outE(String edgeLabel) {
        return outE(new String[]{edgeLabel});
    }

    @Override
    public EdgeTraversal outE(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        // Returns an EdgeTraversalImpl over the same copied steps, so later calls act on edges.
        newSteps.add(new QueryStep(StepType.OUT_E, Arrays.asList(edgeLabels).toArray()));
        return new EdgeTraversalImpl(g, newSteps);
    }

    /**
     * A.inE() 入边
     */
    public EdgeTraversal inE() {
        return inE(new String[0]);
    }

    public EdgeTraversal inE(String edgeLabel) {
        return inE(new String[]{edgeLabel});
    }

    @Override
    public EdgeTraversal inE(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.IN_E, Arrays.asList(edgeLabels).toArray()));
        // Same as outE, with an IN_E step.
        return new EdgeTraversalImpl(g, newSteps);
    }

    /**
     * A.bothE() 出边 + 入边
     */
    public EdgeTraversal bothE() {
        return bothE(new String[0]);
    }

    public EdgeTraversal bothE(String edgeLabel) {
        return bothE(new String[]{edgeLabel});
    }

    @Override
    public EdgeTraversal bothE(String... edgeLabels) {
        List<QueryStep> newSteps = new ArrayList<>(steps);
        newSteps.add(new QueryStep(StepType.BOTH_E, Arrays.asList(edgeLabels).toArray()));
        // Same as outE, with a BOTH_E step.
        return new EdgeTraversalImpl(g, newSteps);
    }
}
