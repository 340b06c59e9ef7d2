/*
 * Builds SQL fragments as text with values written inline, not bound. appendCP turns an operator
 * and its parameters into a predicate after a prefix such as a connector and a column, sends list
 * operators through doAppendIn and writes single values through appendValue, which quotes and
 * escapes strings. The getField* methods pick which typed value column a value or schema attribute
 * maps to, and isDateString decides whether a string counts as a date.
 */
package kd.ai.ergraph.utils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.structure.condition.CP;
import kd.ai.ergraph.structure.condition.Condition;
import kd.ai.ergraph.structure.condition.ConditionImpl;

/**
 * SQL工具
 */
public class SQLUtil {

    /**
     * Doubles each single quote so the value can sit inside a quoted literal: it's becomes it''s,
     * and null becomes the text null.
     */
    public static String maskQuotation(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static void appendCP(String prefix, CP cp, Object[] parameters, StringBuilder sql) {
        // Quoting is decided from the first parameter alone: if it is a Number, later Number or
        // null values are written bare and the rest quoted; otherwise every value is quoted, even
        // a number, and null becomes 'null'.
        boolean withQuotation = !(parameters.length == 0 || isNumber(parameters[0]));
        switch (cp) {
            case LIKE:
                // LIKE always quotes and wraps the first parameter in % on both sides, so ab
                // yields '%ab%'.
                sql.append(prefix)
                        .append(cp.getCp())
                        .append("'%").append(maskQuotation(parameters[0])).append("%'");
                break;
            case WITHIN:
                appendIn(prefix, parameters, withQuotation, sql);
                break;
            case WITHOUT:
                appendNotIn(prefix, parameters, withQuotation, sql);
                break;
            // Both operators need at least two parameters, written as first AND second.
            case BETWEEN:
            case OUTSIDE:
                sql.append(prefix)
                        .append(cp.getCp());
                appendValue(parameters[0], withQuotation, sql);
                sql.append(" AND ");
                appendValue(parameters[1], withQuotation, sql);
                break;
            default:
                sql.append(prefix).append(cp.getCp());
                appendValue(parameters[0], withQuotation, sql);
                break;
        }
    }

    private static void appendValue(Object value, boolean withQuotation, StringBuilder sql) {
        if (!withQuotation && (value == null || isNumber(value))) {
            sql.append(String.valueOf(value));
        } else {
            sql.append('\'').append(maskQuotation(value)).append('\'');
        }
    }


    private static boolean isNumber(Object obj) {
        return obj != null && Number.class.isAssignableFrom(obj.getClass());
    }

    public static void appendNotIn(String prefix, Object[] parameters, boolean withQuotation, StringBuilder sql) {
        doAppendIn(false, prefix, parameters, withQuotation, sql);
    }

    public static void appendIn(String prefix, Object[] parameters, boolean withQuotation, StringBuilder sql) {
        doAppendIn(true, prefix, parameters, withQuotation, sql);
    }

    private static void doAppendIn(boolean in, String prefix, Object[] parameters, boolean withQuotation, StringBuilder sql) {
        // A single parameter becomes = or != (IS NULL or IS NOT NULL when it is null) instead of a
        // one-item list; with in, [5] gives prefix = 5 and [1, 2] gives prefix IN (1,2).
        if (parameters.length > 0) {
            if (parameters.length == 1) {
                sql.append(prefix);
                if (parameters[0] == null) {
                    sql.append(in ? " IS NULL" : " IS NOT NULL");
                } else {
                    sql.append(in ? " = " : " != ");
                    appendValue(parameters[0], withQuotation, sql);
                }
            } else {
                sql.append(prefix).append(in ? " IN (" : " NOT IN(");
                for (int i = 0; i < parameters.length; i++) {
                    if (i > 0) {
                        sql.append(',');
                    }
                    appendValue(parameters[i], withQuotation, sql);
                }
                sql.append(')');
            }
        } else {
            // in和nin，空值处理是不一样的
            if (in) {
                // An empty IN list matches nothing, so the column is dropped and 1!=1 is written
                // after any leading AND or OR from the prefix: a prefix of AND fid with no values
                // gives AND 1!=1. An empty NOT IN appends nothing, prefix included.
                String[] ss = prefix.trim().split(" ");
                String link = ss[0].toUpperCase();
                if ("AND".equals(link) || "OR".equals(link)) {
                    sql.append(' ').append(link);
                }
                sql.append(" 1!=1 ");
            }
        }
    }

    public static Tuple<DataType, String> getFieldInfo(Object value) {

        // value must not be null; Number is tested before Boolean and Date, and everything else,
        // including strings that look like dates, maps to fstring.
        Class<?> cls = value.getClass();
        if (Number.class.isAssignableFrom(cls)) {
            return new Tuple<>(DataType.Number, "fnumber");
        } else if (cls == Boolean.class) {
            return new Tuple<>(DataType.Boolean, "fbool");
        } else if (Date.class.isAssignableFrom(cls)) {
            return new Tuple<>(DataType.Date, "fdate");
        } else {
            return new Tuple<>(DataType.String, "fstring");
        }
    }

    public static String getFieldName(DataType dataType) {
        switch (dataType) {
            case Date:
                return "fdate";
            case Number:
                return "fnumber";
            case String:
                return "fstring";
            case Boolean:
                return "fbool";
            default:
                // Types with no value column, such as FK or Entry, throw here;
                // getFieldInfoByExpression turns those into Number first.
                throw new UnsupportedOperationException("unsupported data type: " + dataType);
        }
    }

    public static Tuple<DataType, String> getFieldInfoByExpression(String lastLabel, String property, Object value, ERGraph g) {
        // With a label, the type comes from the schema attribute for that label and property, and
        // value is ignored.
        if (lastLabel != null) {
            Schema schema = g.schema();
            Attribute attribute = schema.getAttribute(lastLabel, property);
            DataType dataType;
            if (attribute == null) {
                // Without a schema attribute, __ID is numeric and every other property name,
                // listed or not, is a string.
                switch (property) {
                    case "__ID":
                        dataType = DataType.Number;
                        break;
                    case "__ENTITY":
                    case "__NAME":
                    case "__TITLE":
                    case "__DESC":
                    default:
                        dataType = DataType.String;
                        break;
                }
            } else {
                dataType = attribute.getDataType();
            }
            // FK and Entry map to Number and so to fnumber, because getFieldName has no column for
            // them.
            if (dataType == DataType.FK || dataType == DataType.Entry) {
                dataType = DataType.Number;
            }
            return new Tuple<>(dataType, getFieldName(dataType));
        } else {
            if (value instanceof Condition) {
                // A condition is typed by its first parameter, recursively; the cast assumes a
                // ConditionImpl.
                return getFieldInfoByExpression(lastLabel, property, ((ConditionImpl) value).getParameters()[0], g);
            }
            Class<?> cls = value.getClass();
            if (Number.class.isAssignableFrom(cls)) {
                return new Tuple<>(DataType.Number, "fnumber");
            } else if (cls == Boolean.class) {
                return new Tuple<>(DataType.Boolean, "fbool");
            } else if (Date.class.isAssignableFrom(cls) || isDateString(String.valueOf(value))) {
                return new Tuple<>(DataType.Date, "fdate");
            } else {
                return new Tuple<>(DataType.String, "fstring");
            }
        }
    }

    public static boolean isDateString(String str) {
        // Cheap length and hyphen checks run before the regexes: 8 is the shortest date form
        // yyyy-M-d, and 23 is the length of yyyy-MM-dd HH:mm:ss.fff.
        if (str == null || str.length() < 8  // 过短直接排除
                || str.length() > 23  // 过长直接排除
                || str.indexOf('-') == -1  // 必须包含连字符
        ) {
            return false;
        }

        // 使用预编译的正则表达式验证日期格式
        return STRICT_DATE_ONLY_PATTERN.matcher(str).matches()
                || STRICT_DATE_TIME_PATTERN.matcher(str).matches()
                || STRICT_DATE_TIME_MILLIS_PATTERN.matcher(str).matches();
    }

    /**
     * Accepts only unsigned digits with an optional fraction, so 12 and 3.5 pass while -1, .5, 1e3
     * and 1,000 fail.
     */
    public static boolean isNumberString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(str);
        return matcher.matches();
    }

    // 预编译正则表达式，提高性能
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+(\\.\\d+)?$");

    // 仅日期模式：yyyy-MM-dd（带日期验证）
    private static final Pattern STRICT_DATE_ONLY_PATTERN =
            Pattern.compile("^\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])$");

    // 日期时间模式：yyyy-MM-dd HH:mm:ss（带完整验证）
    public static final Pattern STRICT_DATE_TIME_PATTERN =
            Pattern.compile("^\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])" +
                    "\\s+([01]?\\d|2[0-3]):([0-5]?\\d):([0-5]?\\d)$");

    // 带毫秒的日期时间模式：yyyy-MM-dd HH:mm:ss.fff
    private static final Pattern STRICT_DATE_TIME_MILLIS_PATTERN =
            Pattern.compile("^\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])" +
                    "\\s+([01]?\\d|2[0-3]):([0-5]?\\d):([0-5]?\\d)\\.\\d{1,3}$");
}
