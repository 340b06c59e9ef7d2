/*
 * Mutable holder with one list per result kind plus a count, each starting empty or at zero.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.Vertex;

class QueryResult {
    List<Vertex> vertices = new ArrayList<>();
    List<Edge> edges = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    List<Map<String,Object>> valueMaps = new ArrayList<>();
    long count = 0L;
}
