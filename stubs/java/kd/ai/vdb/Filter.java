// Stands in for the platform vector database row filter: a field test on a stored row.
package kd.ai.vdb;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public final class Filter {

    final Predicate<Map<String, Object>> test;

    private Filter(Predicate<Map<String, Object>> test) {
        this.test = test;
    }

    public static Filter equal(String field, Object value) {
        return new Filter(row -> Objects.equals(row.get(field), value));
    }

    public static Filter in(String field, Object... values) {
        List<Object> list = Arrays.asList(values);
        return new Filter(row -> list.contains(row.get(field)));
    }
}
