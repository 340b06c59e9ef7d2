/*
 * Records vertices and edges while switched on and renders them as a Graphviz DOT digraph. start()
 * and stop() set the collecting flag that addVertex, addEdge and removeElement check, so calls
 * made while stopped change nothing. reset() empties the recorded elements without touching the
 * flag. Elements are drawn in the order they were first recorded, with meta ones styled light blue
 * until the switch to light grey.
 */
package kd.ai.ergraph.structure;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * collect dot string
 */
public final class ElementOperationCollector {
    /**
     * Keyed by id in first-insertion order; re-adding an id replaces the element but keeps its
     * place, and that place decides where it is drawn.
     */
    private final Map<Long, Element> elementMap = new LinkedHashMap<>();
    private final Set<Long> metaElementIdSet = new HashSet<>();

    private boolean collecting = false;

    ElementOperationCollector() {
    }

    /**
     * add vertex
     *
     * @param vertex added vertex
     * @param meta set vertex as meta
     */
    public void addVertex(Vertex vertex, boolean meta) {
        if (collecting) {
            elementMap.put(vertex.id(), vertex);
            if (meta) {
                metaElementIdSet.add(vertex.id());
            }
        }
    }

    /**
     * add edge
     *
     * @param edge added edge
     * @param meta set edge as meta
     */
    public void addEdge(Edge edge, boolean meta) {
        if (collecting) {
            elementMap.put(edge.id(), edge);
            if (meta) {
                metaElementIdSet.add(edge.id());
            }
        }
    }

    /**
     * remove by id
     *
     * @param id removed id
     */
    public void removeElement(long id) {
        if (collecting) {
            elementMap.remove(id);
        }
    }

    /**
     * start collect dot string
     */
    public void start() {
        collecting = true;
    }

    /**
     * stop collect dot string
     */
    public void stop() {
        collecting = false;
    }

    /**
     * reset dot string
     */
    public void reset() {
        // The collecting flag keeps its value, so a running collection goes on into the emptied
        // map.
        elementMap.clear();
        metaElementIdSet.clear();
    }

    /**
     * to dot string
     *
     * @param graphName the name of graph
     * @return dot string
     */
    public String toDot(String graphName) {
        StringBuilder digraph = new StringBuilder(1024);

        digraph.append("digraph ").append(graphName).append("{");
        digraph.append("\n\trankdir=\"LR\";");
        digraph.append("\n\tsize=\"8,5\";");
        // 蓝色为元图
        digraph.append("\n\tnode [shape=\"circle\", style=\"filled\", fillcolor=\"lightblue\", fontsize=\"10\"];");
        digraph.append("\n\tedge [fontsize=\"8\",  color=\"lightblue\"];");
        // 灰色为数据图
        boolean switch2Data = false;
        for (Element element : elementMap.values()) {
            boolean meta = metaElementIdSet.contains(element.id());
            // DOT default attributes apply to every later statement, so the grey defaults are
            // emitted once, before the first non-meta element; meta elements recorded after that
            // point stay grey, though a meta vertex still gets doublecircle.
            if (!switch2Data && !meta) {
                switch2Data = true;
                digraph.append("\n\tnode [shape=\"circle\", style=\"filled\", fillcolor=\"lightgrey\", fontsize=\"10\"];");
                digraph.append("\n\tedge [fontsize=\"8\",  color=\"lightgrey\"];");
            }
            if (element instanceof Vertex) {
                Vertex vertex = (Vertex) element;
                // A vertex is named label_id, e.g. label person with id 7 gives person_7; the
                // label holds that name and one key: value line per non-null property, each ended
                // by the DOT left-justified break \l.
                digraph.append("\n\t").append(labelForDot(vertex)).append("[label=\"").append(labelForDot(vertex)).append("\\l");
                for (Map.Entry<String, Object> entry : vertex.properties().entrySet()) {
                    if (entry.getValue() != null) {
                        digraph.append(entry.getKey()).append(": ").append(escapeForDot(entry.getValue())).append("\\l");
                    }
                }
                digraph.append("\"");
                if (meta) {
                    digraph.append(", shape=\"doublecircle\"");
                }
                digraph.append("];");

            } else {
                Edge edge = (Edge) element;
                Vertex outV = edge.outV();
                Vertex inV = edge.inV();
                // Edge ends use the same label_id names, so the edge attaches to nodes written for
                // those vertices; an end vertex that was never recorded appears as a bare node.
                digraph.append("\n\t").append(labelForDot(outV)).append(" -> ").append(labelForDot(inV)).append(" [label=\"").append(escapeForDot(edge.label())).append("\\l");
                for (Map.Entry<String, Object> entry : edge.properties().entrySet()) {
                    if (entry.getValue() != null) {
                        digraph.append(entry.getKey()).append(": ").append(escapeForDot(entry.getValue())).append("\\l");
                    }
                }
                digraph.append("\"];");
            }
        }

        digraph.append("\n}");

        return digraph.toString();
    }

    private String labelForDot(Vertex vertex) {
        return vertex.label() + "_" + vertex.id();
    }

    private String escapeForDot(Object value) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash added for a quote; a"b becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
