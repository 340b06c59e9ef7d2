/*
 * Chainable query API over graph elements: filter steps keep the element type, values and valueMap
 * change it, and toList, first and count produce the results.
 */
package kd.ai.ergraph.structure.traversal;

import java.util.List;
import java.util.Map;

/**
 * 遍历接口
 * @param <T> 返回元素类型
 */
public interface Traversal<T> {
    Traversal<T> hasId(long id, long... otherIds);

    // G.V().hasLabel()
    Traversal<T> hasLabel(String label);

    Traversal<T> has(String key, Object value, Object... otherKeyValues);

    Traversal<T> limit(int limit);

    // 去除重复元素
    Traversal<T> dedup();

    /**
     * 返回指定字段的值
     */
    Traversal<Object> values(String... keys);

    // 返回字段名到值的映射
    Traversal<Map<String,Object>> valueMap(String... fields);

    List<T> toList();

    // 返回第一个元素
    T first();

    // 统计元素数量
    long count();

    /**
     * 提取数据字段
     */
    Traversal<T> fetch();
}
