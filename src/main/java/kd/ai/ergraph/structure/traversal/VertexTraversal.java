/*
 * Vertex form of Traversal. Its overrides narrow the return types so that chains stay vertex-typed
 * without casts. out, in and both step to neighbouring vertices, while outE, inE and bothE step
 * onto the connecting edges and return EdgeTraversal.
 */
package kd.ai.ergraph.structure.traversal;

import kd.ai.ergraph.structure.Vertex;

public interface VertexTraversal extends Traversal<Vertex> {

    @Override
    VertexTraversal hasId(long id, long... otherIds);

    @Override
    // G.V().hasLabel()
    VertexTraversal hasLabel(String label);

    @Override
    VertexTraversal has(String key, Object value, Object... otherKeyValues);

    /**
     * fetch keeps the vertex type, so the navigation methods stay callable after it.
     */
    @Override
    VertexTraversal fetch();

    @Override
    VertexTraversal limit(int limit);

    @Override
    VertexTraversal dedup();

    // =======================
    // 以上为读接口
    // 以下为基础遍历接口

    // 口诀：我可以直接到达，所以对于我来说是out

    /**
     * A.out() 出边且其它顶点，返回该顶点信息
     * @param edgeLabels 边标签
     */
    VertexTraversal out(String... edgeLabels);

    /**
     * A.in() 入边且其它顶点，返回该顶点信息
     * @param edgeLabels 边标签
     */
    VertexTraversal in(String... edgeLabels);

    /**
     * A.both() 出边+入边且其它顶点，返回该顶点信息
     * @param edgeLabels 边标签
     */
    VertexTraversal both(String... edgeLabels);

    /**
     * A.outE() 出边
     * @param edgeLabels 边标签
     */
    EdgeTraversal outE(String... edgeLabels);

    /**
     * A.inE() 入边
     * @param edgeLabels 边标签
     */
    EdgeTraversal inE(String... edgeLabels);

    /**
     * A.bothE() 出边 + 入边
     * @param edgeLabels 边标签
     */
    EdgeTraversal bothE(String... edgeLabels);


}
