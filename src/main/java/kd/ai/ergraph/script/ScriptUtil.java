/*
 * Static helpers that scripts can call: reflective script evaluation, lenient number and JSON
 * parsing, JSON output for platform DynamicObject data, similarity and property sorting, property
 * joining, pushing messages into the current chat session, id generation, and date and stream
 * shortcuts. Most methods hand straight off to a platform or project class. The sorting methods
 * share compareValues and read each element's property through a MapVarProvider expression rooted
 * at the name "xx". The push methods take the chat session id from ERGraphScriptEngineImpl.get().
 * The only shared state is the cached eval Method.
 */
package kd.ai.ergraph.script;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.script.ScriptEngine;

import kd.ai.ergraph.query.AbstractQueryAgent;
import kd.ai.ergraph.structure.SimilarityFilter;
import kd.ai.ergraph.utils.JsonUtil;
import kd.ai.ergraph.utils.Maps;
import kd.ai.ergraph.utils.Tuple;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.data.message.AIMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * 脚本中可以直接引用。
 */
public final class ScriptUtil {
    /**
     * Guards the one-time lookup of the eval Method; with the volatile field below, the
     * double-checked lookup makes the Method fully visible to other threads.
     */
    private static final Object evalMethodLock = new Object();
    private static final String EVAL_METHOD_NAME = "eval";
    /**
     * Set on the first call from the class of the engine passed then, and reused for every later
     * call whatever engine is given.
     */
    private static volatile Method eval = null;
    /**
     * 通过反射调用脚本引擎的eval(String)方法。<br>
     * @param engine 脚本引擎
     * @param script 脚本
     * @return Object
     */
    public static Object eval(final ScriptEngine engine, final String script) {
        if (eval == null) {
            synchronized (evalMethodLock) {
                if (eval == null) {
                    // getAccessibleMethod looks for a public eval(String) that can be reached
                    // through a public class or interface, so reflection can call it even when the
                    // engine's concrete class is not public.
                    eval = MethodUtils.getAccessibleMethod(engine.getClass(), EVAL_METHOD_NAME, String.class);
                }
            }
        }
        try {
            return eval.invoke(engine, script);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (final InvocationTargetException e) {
            // Unwraps the reflection wrapper so the RuntimeException carries the script's own
            // exception as its cause, not an InvocationTargetException.
            throw new RuntimeException(e.getCause());
        }
    }


    /**
     * A Long is returned as is; otherwise the text of the value is accepted only if it is all
     * digits, or digits followed by a dot and zeros. So "42" and "42.00" give 42, while "-5",
     * "4.5", "1e3" and null (text "null") give null.
     */
    public static Long parseLong(final Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        final String s = String.valueOf(obj);
        if (s.matches("\\d+")) {
            return Long.parseLong(s);
        } else if (s.matches("\\d+\\.0+")) {
            return Long.parseLong(s.substring(0, s.indexOf(".")));
        } else {
            return null;
        }
    }

    /**
     * A Double is returned as is; otherwise the result is whatever Double.parseDouble makes of the
     * text. A null value becomes "null", which fails to parse and gives null, as does any other
     * unparsable text.
     */
    public static Double parseDouble(final Object obj) {
        if (obj instanceof Double) {
            return (Double) obj;
        }
        try {
            return Double.parseDouble(String.valueOf(obj));
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Non-BigDecimal values go through their text: Integer 7 becomes 7, and Double 0.1 becomes
     * exactly 0.1 from "0.1" rather than its binary value; unparsable text gives null.
     */
    public static BigDecimal parseDecimal(final Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        try {
            return new BigDecimal(String.valueOf(obj));
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static String dynamicToJSONString(final DynamicObject obj) {
        return SerializationUtils.toJsonString(obj);
    }

    public static String dynamicToJSONString(final DynamicObjectCollection cc) {
        return SerializationUtils.toJsonString(cc);
    }

    /**
     * Builds a binder for the object's own type and sets setOnlyDbProperty(false), so the output
     * is not limited to database-backed properties as it may be in dynamicToJSONString.
     */
    public static String dynamicToJSONString2(final DynamicObject obj) {
        final DynamicObjectType entityType = obj.getDynamicObjectType();
        final DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(entityType);
        binder.setOnlyDbProperty(false);
        return new DcJsonSerializer(binder).serializeToString(obj, null);
    }

    /**
     * Serializes each element with one shared serializer and joins the results with commas inside
     * square brackets. An empty collection gives "[]" and two elements give "[a,b]".
     */
    public static String dynamicToJSONString2(final DynamicObjectCollection obj) {
        final DynamicObjectType entityType = obj.getDynamicObjectType();
        final DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(entityType);
        binder.setOnlyDbProperty(false);
        final DcJsonSerializer ds = new DcJsonSerializer(binder);
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("[");
        for (int i = 0, n = obj.size(); i < n; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(ds.serializeToString(obj.get(i), null));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * DynamicObject and DynamicObjectCollection go to the platform serializer, which understands
     * their dynamic properties; every other value goes to JsonUtil.
     */
    public static String toJSONString(final Object obj) {
        if (obj instanceof DynamicObject) {
            return dynamicToJSONString((DynamicObject) obj);
        } else if (obj instanceof DynamicObjectCollection) {
            return dynamicToJSONString((DynamicObjectCollection) obj);
        }
        return JsonUtil.toJSONString(obj);
    }

    /**
     * An existing JSONObject is returned unchanged; any other value is parsed from its
     * String.valueOf text.
     */
    public static JSONObject parseJSONObject(final Object json) {
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        return JsonUtil.parseObject(String.valueOf(json));
    }

    /**
     * Same rule as parseJSONObject: an existing JSONArray is returned unchanged, anything else is
     * parsed from its text.
     */
    public static JSONArray parseJSONArray(final Object json) {
        if (json instanceof JSONArray) {
            return (JSONArray) json;
        }
        return JsonUtil.parseArray(String.valueOf(json));
    }

    /**
     * 提取第一个代码块
     * @param str 包含代码块的文本
     * @param type 代码块的语言类别
     * @return  code
     */
    public static String extractFirstBlock(final String str, final String type) {
        return AbstractQueryAgent.extractFirstBlock(str, type);
    }

    /**
     * 【相似度过滤】<br>
     */
    public static List<String> filterSimilarity(final String s, final List<String> list) {
        return SimilarityFilter.filterBy(s, list);
    }

    /**
     * 【相似度过滤】
     */
    public static List<String> filterSimilarity(final String s, final List<String> list, final float sim, final float con) {
        return SimilarityFilter.filterBy(s, list, sim, con);
    }

    /**
     * 数组排序
     */
    public static <T> void sort(final T[] objects, final Comparator<? super T> c) {
        Arrays.sort(objects, c);
    }

    public static <T> void sort(final List<T> list, final Comparator<? super T> c) {
        Collections.sort(list, c);
    }

    /** 【相似度排序】
     */
    public static void sortSimilarity(final String s, final List<String> list) {
        SimilarityFilter.orderBy(s, list);
    }

    /** 【相似度排序】
     *  按属性值与目标的相似度降序排序。<br>
     */
    public static void sortSimilarity(final String s, final List<Object> list, final String property) {
        // Scores each element once against s using the text of its property value, so a null value
        // is scored as the text "null". The pairs are sorted by score in descending order through
        // compareValues, and the elements are written back into the same list. List.sort is
        // stable, so equal scores keep their original order. A null or empty list is left as it
        // is.
        if (list == null || list.isEmpty()) {
            return;
        }
        final List<Tuple<Object, Float>> pairs = new ArrayList<>(list.size());
        for (final Object obj : list) {
            // Putting the element under the key "xx" lets the property be resolved as the path
            // expression "xx." plus property.
            final MapVarProvider varProvider = new MapVarProvider(Maps.of("xx", obj));
            final Object value = varProvider.getByExpression("xx." + property);
            pairs.add(new Tuple<>(obj, SimilarityFilter.calculateSimilarity(s, String.valueOf(value))));
        }
        pairs.sort((p1, p2) -> compareValues(p1.getValue(), p2.getValue(), false));
        // Overwrites by index instead of clearing and re-adding, so the caller's list object is
        // reordered in place and keeps its size.
        for (int i = 0, n = list.size(); i < n; ++i) {
            list.set(i, pairs.get(i).getKey());
        }
    }

    /** 属性排序
     *  按属性值升序或降序排序。<br>
     */
    public static void sortProperty(final List<Object> list, final String property, final boolean asc) {
        // Pairs each element with its raw property value and sorts with compareValues. A null
        // value sorts first when ascending and last when descending. Numbers of different boxed
        // types compare by their double values.
        if (list == null || list.isEmpty()) {
            return;
        }
        final List<Tuple<Object, Object>> pairs = new ArrayList<>(list.size());
        for (final Object obj : list) {
            final MapVarProvider varProvider = new MapVarProvider(Maps.of("xx", obj));
            final Object value = varProvider.getByExpression("xx." + property);
            pairs.add(new Tuple<>(obj, value));
        }
        pairs.sort((p1, p2) -> compareValues(p1.getValue(), p2.getValue(), asc));
        for (int i = 0, n = list.size(); i < n; ++i) {
            list.set(i, pairs.get(i).getKey());
        }
    }

    /**
     * 比较两个对象的值，支持空值、数值、字符串等混合类型的比较。
     *
     * @param value1 第一个对象
     * @param value2 第二个对象
     * @param asc    是否升序排列，true为升序，false为降序
     * @return 比较结果：负数表示value1小于value2，0表示相等，正数表示value1大于value2
     */
    private static int compareValues(final Object value1, final Object value2, final boolean asc) {
        // 1. 处理空值情况：认为null小于任何非null值
        if (value1 == null && value2 == null) {
            return 0;
        }
        // The null branches already take asc into account and return before the final negation.
        // With asc false, a null value1 gives 1, so nulls come after every non-null value.
        if (value1 == null) {
            return asc ? -1 : 1;
        }
        if (value2 == null) {
            return asc ? 1 : -1;
        }
        // 数值类型比较
        int result;
        // Mixed numeric types compare by double value, so Integer 3 and Long 3 are equal and
        // Double 2.5 sorts before Integer 3.
        if (value1 instanceof Number && value2 instanceof Number) {
            final double d1 = ((Number) value1).doubleValue();
            final double d2 = ((Number) value2).doubleValue();
            result = Double.compare(d1, d2);
        }
        // 字符串或可比较对象

        else if (value1 instanceof Comparable && value2 instanceof Comparable) {
            // A raw compareTo between unrelated types throws ClassCastException. For Integer 5
            // against String "5", the catch compares the texts "5" and "5" and returns 0.
            try {
                result = ((Comparable) value1).compareTo(value2);
            } catch (final ClassCastException e) {
                // 类型不匹配时转为字符串比较
                result = String.valueOf(value1).compareTo(String.valueOf(value2));
            }
        } else {
            // 最后尝试将对象转为字符串进行比较
            result = String.valueOf(value1).compareTo(String.valueOf(value2));
        }
        // 根据排序方向调整结果
        return asc ? result : -result;
    }

    /**
     * 连接列表
     */
    public static String joinProperty(final List<Object> list, final String property, final String spliter) {
        // Renders "{{xx.<property>}}" as a prompt template for each element and puts spliter only
        // between items. Values a, b, c with "," give "a,b,c"; a null or empty list gives an empty
        // string.
        if (list == null || list.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final Object obj : list) {
            if (sb.length() > 0) {
                sb.append(spliter);
            }
            final String value = new Prompt("{{xx." + property + "}}").render(new MapVarProvider(Maps.of("xx", obj)));
            sb.append(value);
        }
        return sb.toString();
    }

    public static void pushMessageStream(final AIMessage ai, final String stepTitle, final boolean showStep) {
        // The chat session id comes from the engine instance that ERGraphScriptEngineImpl.get()
        // returns.
        AbstractQueryAgent.pushMessage(ai, ERGraphScriptEngineImpl.get().getChatSessionId(), stepTitle, showStep);
    }

    public static void pushMessageText(final String text, final boolean replaceLastMessage) {
        // Looks up the flow context for the same session id and pushes plain text, optionally
        // replacing the last message.
        AbstractQueryAgent.pushMessage(FlowCacheData.getContext(ERGraphScriptEngineImpl.get().getChatSessionId()), text,  replaceLastMessage);
    }

    /**
     * 推送消息<br>
     * @param ai
     */
    public static void pushMessageStep(final AIMessage ai, final Map params) {
        // A params map that is already a JSONObject is passed as is; any other Map is wrapped in a
        // new JSONObject.
        AbstractQueryAgent.pushRunStepResultMessage(ai, params instanceof JSONObject ? (JSONObject) params : new JSONObject(params));
    }

    /**
     * 推送消息<br>
     * @param message 自动区分是否是AIMessage
     */
    public static void pushMessage(final Object message) {
        // An AIMessage is streamed with no step title and showStep false. Anything else is sent as
        // its text without replacing the last message.
        if (message instanceof AIMessage) {
            pushMessageStream((AIMessage) message, null, false);
        } else {
            pushMessageText(String.valueOf(message), false);
        }
    }

    public static long genLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return ID.genStringId();
    }

    public static Date now() {
        return new Date();
    }

    public static String today() {
        // Builds a new SimpleDateFormat on every call because the class keeps mutable state. The
        // date uses the JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String formatDate(final Date date, final String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static <T> Stream<T> streamOf(final T t) {
        return Stream.of(t);
    }

    public static <T> Stream<T> concatStream(final Stream<? extends T> a, final Stream<? extends T> b) {
        return Stream.concat(a, b);
    }
}
