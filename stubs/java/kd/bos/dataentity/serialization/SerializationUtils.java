// Stands in for the platform's serialization helpers: a record or an entry collection as JSON (a
// record as an object of its fields, a collection as an array, references as their ids).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), SerializerFeature.WriteDateUseDateFormat);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(plain(row));
            }
            return list;
        }
        return value;
    }
}
