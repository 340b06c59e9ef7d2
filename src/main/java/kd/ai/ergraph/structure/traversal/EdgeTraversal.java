package kd.ai.ergraph.structure.traversal;

import kd.ai.ergraph.structure.Edge;

/**
 * 边的遍历器
 *
 */
public interface EdgeTraversal extends Traversal<Edge> {

    /**
     * The overrides narrow the return type so chained calls stay on EdgeTraversal.
     */
    @Override
    EdgeTraversal hasId(long id, long... otherIds);

    @Override
    EdgeTraversal hasLabel(String label);

    @Override
    EdgeTraversal has(String key, Object value, Object... otherKeyValues);

    @Override
    EdgeTraversal fetch();

    @Override
    EdgeTraversal limit(int limit);

    @Override
    EdgeTraversal dedup();

    /**
     * 返回边的出顶点
     *
     * @param vertexLabels 顶点标签，空标签表示所有出顶点
     * @return 返回点的遍历器
     */
    VertexTraversal outV(String... vertexLabels);

    /**
     * 返回边的入顶点
     *
     * @param vertexLabels 顶点标签，空标签表示所有入顶点
     * @return 返回点的遍历器
     */
    VertexTraversal inV(String... vertexLabels);

    /**
     * 返回边的出入顶点
     *
     * @param vertexLabels 顶点标签，空标签表示所有出入顶点
     * @return 返回点的遍历器
     */
    VertexTraversal bothV(String... vertexLabels);

}
