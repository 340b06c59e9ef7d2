/*
 * A LinkedHashMap kept in access order that drops its least recently used entry whenever an
 * insertion pushes the size past cacheSize.
 */
package kd.ai.ergraph.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个LRU缓存Map（非线程安全）
 */
public final class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 3126734408279148318L;

    private int cacheSize;
    private final float loadFactor;

    /**
     * 创建一个LRU缓存Map
     *
     * @param cacheSize 缓存数量
     */
    public LRUCacheMap(int cacheSize) {
        this(cacheSize, 0.5f);
    }

    /**
     * 创建一个LRU缓存Map
     *
     * @param cacheSize  缓存数量
     * @param loadFactor Map负载因子
     */
    public LRUCacheMap(int cacheSize, float loadFactor) {
        // Passing true selects access order, so get and put move an entry to the tail; with
        // cacheSize 2, put a, put b, get a, put c evicts b.
        super(cacheSize, loadFactor, true);
        this.cacheSize = cacheSize;
        this.loadFactor = loadFactor;
    }


    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return this.size() > this.cacheSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Lowering the limit evicts nothing at once; each later insertion drops at most one eldest
     * entry.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public float getLoadFactor() {
        return loadFactor;
    }
}
