/*
 * Base element holding an id, a label and an insertion-ordered property map. The map is
 * package-visible so EdgeBuilder.build can fill it directly. Outside the package, changes go
 * through the property setters.
 */
package kd.ai.ergraph.structure;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.ergraph.ERGraph;

public class ElementImpl implements Element{
    private long id;
    private String label;

    final Map<String, Object> properties = new LinkedHashMap<>();

    protected ERGraph g;

    public ElementImpl(ERGraph g) {
        this.g = g;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String label() {
        return label;
    }

    public void id(long id) {
        this.id = id;
    }

    public void label(String label) {
        this.label = label;
    }

    @Override
    public <V> V property(String key) {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException where the
        // caller assigns the result.
        return (V) properties.get(key);
    }

    @Override
    public Map<String, Object> properties() {
        // Returns a read-only view that still reflects later changes to the map.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public void property(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * 属性批量设置
     *
     * @param properties properties
     */
    public void properties(Map<String, Object> properties) {
        // A null map is ignored; existing keys are overwritten by the new values.
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public String toString() {
        // Prints the label followed by the property map, for example "road{name=Main}".
        return label() + properties().toString();
    }

    public <V> V get(String key) {
        return property(key);
    }
}
