/*
 * Gathers an id, a label and ordered properties through chained setters and turns them into a
 * VertexImpl bound to a given graph. Unset fields stay 0 and null, and a null map passed to
 * properties is ignored. build copies the properties, so later builder calls do not change
 * vertices already built, and one builder can build several.
 */
package kd.ai.ergraph.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.ergraph.ERGraph;

/**
 * a vertex builder
 */
public final class VertexBuilder {
    private long id;
    private String label;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    VertexBuilder() {
    }

    public VertexBuilder id(long id) {
        this.id = id;
        return this;
    }

    public VertexBuilder label(String label) {
        this.label = label;
        return this;
    }

    public VertexBuilder properties(Map<String, Object> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
        return this;
    }

    public VertexBuilder property(String key, Object value) {
        this.properties.put(key, value);
        return this;
    }

    public Vertex build(ERGraph g) {
        VertexImpl v = new VertexImpl(g);
        v.id(this.id);
        v.label(this.label);
        v.properties.putAll(this.properties);
        return v;
    }
}
