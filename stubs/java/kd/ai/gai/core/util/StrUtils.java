// Stands in for the platform's string helpers; a filter JSON is a list of {field, op, value} joined by and.
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public final class StrUtils {

    public static String longAsString(long value) {
        return String.valueOf(value);
    }

    /** Null when the list is empty. The entity is the one the fields belong to. */
    public static QFilter transFilterJson2QFilter(String entity, String json) {
        QFilter filter = null;
        for (JSONObject condition : JSON.parseArray(json, JSONObject.class)) {
            QFilter f = new QFilter(condition.getString("field"), condition.getString("op"), condition.get("value"));
            if (filter == null) {
                filter = f;
            } else {
                filter.and(f);
            }
        }
        return filter;
    }
}
