/*
 * Holds the element type a query starts from and the type it returns, and derives the start type
 * from the step list.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.List;

import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.Vertex;

class QueryContext {
    final Class<?> startElementType;
    final Class<?> endElementType;

    private QueryContext(Class<?> startElementType, Class<?> endElementType) {
        this.startElementType = startElementType;
        this.endElementType = endElementType;
    }

    static QueryContext build(Class<?> elementType, List<QueryStep> steps) {
        return new QueryContext(startElementType(steps), elementType);
    }

    /**
     * The first start or navigation step decides: vertex starts and vertex moves give Vertex,
     * while edge starts and outE, inE and bothE give Edge. Filter steps are skipped, so
     * [HAS_LABEL, OUT_E] gives Edge, and a list with neither kind gives Vertex.
     */
    private static Class<?> startElementType(List<QueryStep> steps) {
        for (int i = 0, n = steps.size(); i < n; ++i) {
            QueryStep step = steps.get(i);
            switch (step.type) {
                case VERTEX_START:
                    return Vertex.class;
                case EDGE_START:
                    return Edge.class;
                // 未遇到起点步骤时，按第一个遍历步骤推断起始类型
                case OUT: case IN: case BOTH: case IN_V: case OUT_V: case BOTH_V:
                    return Vertex.class;
                case OUT_E:case IN_E: case BOTH_E:
                    return Edge.class;
            }
        }
        return Vertex.class;
    }
}
