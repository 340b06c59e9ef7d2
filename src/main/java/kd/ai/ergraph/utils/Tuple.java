/*
 * Immutable pair of a key and a value, both set once in the constructor; either may be null.
 */
package kd.ai.ergraph.utils;

/**
 * 二元组
 */
public final class Tuple<K, V> {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
