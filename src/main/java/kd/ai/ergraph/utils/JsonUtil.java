/*
 * Writes objects to JSON with one shared Jackson mapper, compact or pretty-printed, and parses
 * JSON text with fastjson into JSONObject, JSONArray or a given class. Serialization failures
 * surface as RuntimeException through ExceptionUtil, so callers need no checked handling.
 */
package kd.ai.ergraph.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具类：序列化用Jackson（图元素以@JsonProperty声明输出字段），解析用fastjson
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * One mapper serves every call. It is private and never reconfigured after construction.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String toJSONString(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    public static String toJSONStringPretty(Object obj) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    public static JSONObject parseObject(String json) {
        return JSON.parseObject(json);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static JSONArray parseArray(String json) {
        return JSON.parseArray(json);
    }
}
