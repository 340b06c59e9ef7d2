/*
 * Wraps one shared SnowflakeIdGenerator and returns its next ID either as a long or as its decimal
 * string.
 */
package kd.ai.ergraph.utils;

/**
 * ID生成器
 */
public final class IDUtil {

    private IDUtil() {
    }

    /**
     * Single instance for the whole JVM; both methods draw from it.
     */
    private static final SnowflakeIdGenerator idGenerator = new SnowflakeIdGenerator(1L, 1L);

    /**
     * 生成ID
     *
     * @return ID
     */
    public static String stringId() {
        return String.valueOf(idGenerator.nextId());
    }

    /**
     * 生成ID
     *
     * @return ID
     */
    public static long longId() {
        return idGenerator.nextId();
    }
}
