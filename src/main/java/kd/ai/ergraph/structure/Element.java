/*
 * Common contract for vertices and edges. Jackson serializes the id, label and properties through
 * the annotated accessors.
 */
package kd.ai.ergraph.structure;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Element
 */
public interface Element {
    @JsonProperty
    long id();

    @JsonProperty
    String label();

    <V> V property(String key);

    @JsonProperty
    Map<String, Object> properties();

    /**
     * 设置属性
     *
     * @param key   key
     * @param value value
     */
    void property(String key, Object value);
}
