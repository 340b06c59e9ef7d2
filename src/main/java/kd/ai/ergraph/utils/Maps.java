/*
 * Builds an insertion-ordered map from alternating keys and values, turning each key into text
 * with String.valueOf.
 */
package kd.ai.ergraph.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map工具类
 */
public final class Maps {

    private Maps() {
    }

    /**
     * 由交替的键值对创建Map，如：of("k1", v1, "k2", v2)
     */
    public static Map<String, Object> of(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>(keyValues.length);
        for (int i = 0; i < keyValues.length; i += 2) {
            // A repeated key keeps its last value.
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }
}
