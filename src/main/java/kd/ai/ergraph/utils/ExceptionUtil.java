/*
 * Turns any Throwable into an unchecked exception: runtime exceptions pass through unchanged, and
 * others are wrapped with their message and cause.
 */
package kd.ai.ergraph.utils;

/**
 * 异常工具类
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 包装为运行时异常，本身是运行时异常则原样返回
     */
    public static RuntimeException wrapAsRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }
}
