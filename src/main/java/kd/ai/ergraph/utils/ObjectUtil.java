/*
 * Builds Object[] argument arrays by boxing long IDs, prepending one or two leading values to
 * varargs, or concatenating two arrays. Every result is a fresh array, except the shared empty one
 * returned for null longs or null or empty strings.
 */
package kd.ai.ergraph.utils;

import java.util.Arrays;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Shared zero-length result; it has no slots, so sharing it cannot carry writes between
     * callers.
     */
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[]{};

    public static Object[] toArray(long... ids) {
        if (ids != null) {
            Object[] ret = new Object[ids.length];
            int i = 0;
            for (long id : ids) {
                // Each long is autoboxed to Long.
                ret[i++] = id;
            }
            return ret;
        } else {
            return EMPTY_OBJECT_ARRAY;
        }
    }

    public static Object[] toArray(String... strings) {
        if (strings == null || strings.length == 0) {
            return EMPTY_OBJECT_ARRAY;
        } else {
            return Arrays.asList(strings).toArray();
        }
    }

    public static Object[] toArray(long firstId, long... ids) {
        if (ids == null || ids.length == 0) {
            return new Object[]{firstId};
        }
        Object[] result = new Object[ids.length + 1];
        result[0] = firstId;
        // The boxed tail fills slots 1 onward, so toArray(7, 8, 9) gives [7L, 8L, 9L].
        System.arraycopy(ObjectUtil.toArray(ids), 0, result, 1, ids.length);
        return result;
    }

    public static Object[] toArray(Object component0, String... components) {
        if (components == null || components.length == 0) {
            // With no tail the result is a one-element array, never the shared empty one.
            return new Object[]{component0};
        }
        Object[] result = new Object[components.length + 1];
        result[0] = component0;
        System.arraycopy(components, 0, result, 1, components.length);
        return result;
    }

    public static Object[] toArray(Object component0, Object... components) {
        if (components == null || components.length == 0) {
            return new Object[]{component0};
        }
        Object[] result = new Object[components.length + 1];
        result[0] = component0;
        System.arraycopy(components, 0, result, 1, components.length);
        return result;
    }

    public static Object[] toArray(Object component0, Object component1, Object... components) {
        if (components == null || components.length == 0) {
            return new Object[]{component0, component1};
        }
        // Two fixed leading slots come first, then the tail, so toArray(a, b, c, d) gives [a, b,
        // c, d].
        Object[] result = new Object[components.length + 2];
        result[0] = component0;
        result[1] = component1;
        System.arraycopy(components, 0, result, 2, components.length);
        return result;
    }

    /**
     * 合并两个数组
     *
     * @param fArray 第一个数组
     * @param sArray 第二个数组
     * @return 合并后的数组
     */
    public static Object[] concat(Object[] fArray, Object[] sArray) {
        // When one side is null or empty the other is cloned, so the result never aliases an input
        // array.
        if ((fArray == null || fArray.length == 0)
                && (sArray == null || sArray.length == 0)) {
            return new Object[]{};
        } else if (fArray == null || fArray.length == 0) {
            return sArray.clone();
        } else if (sArray == null || sArray.length == 0) {
            return fArray.clone();
        }
        // copyOf keeps fArray in front and pads with nulls that the next copy overwrites; [a, b]
        // with [c] gives [a, b, c].
        Object[] result = Arrays.copyOf(fArray, fArray.length + sArray.length);
        System.arraycopy(sArray, 0, result, fArray.length, sArray.length);
        return result;
    }

    public static Object[] of(Object... items) {
        // Returns a copy, so later writes to the varargs array do not show through.
        return items == null ? new Object[]{} : items.clone();
    }
}
