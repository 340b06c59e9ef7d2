// Stands in for the platform's query filter: "property operator value", combined with and,
// tested against a record (dotted names go through references and entries; a condition on
// an entry field holds when it holds for any entry row). Operators: =, !=, <>, >, >=, <, <=, in,
// not in, like, not like, is null, is not null.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.HostRecords;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the record (or flat row) meets this filter.
     */
    public boolean test(DynamicObject row) {
        boolean result = match(HostRecords.value(row, property));
        for (QFilter nest : nests) {
            result &= nest.test(row);
        }
        return result;
    }

    private boolean match(Object v) {
        if (v instanceof List) {
            for (Object e : (List<?>) v) {
                if (match(e)) {
                    return true;
                }
            }
            return false;
        }
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            default:
                break;
        }
        if (v == null || value == null) {
            return false;
        }
        switch (op) {
            case ">":
                return HostRecords.compare(v, value) > 0;
            case ">=":
                return HostRecords.compare(v, value) >= 0;
            case "<":
                return HostRecords.compare(v, value) < 0;
            case "<=":
                return HostRecords.compare(v, value) <= 0;
            case "like":
                return like(v.toString());
            case "not like":
                return !like(v.toString());
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean eq(Object a, Object b) {
        return a == null || b == null ? a == b : HostRecords.compare(a, b) == 0;
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        return values.stream().anyMatch(x -> eq(v, x));
    }

    private boolean like(String s) {
        StringBuilder regex = new StringBuilder("(?is)");
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.matches(regex.toString(), s);
    }
}
