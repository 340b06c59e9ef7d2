/*
 * Null-tolerant string checks through commons-lang3: isEmpty is true for null or "", and
 * isNullOrBlank is also true for whitespace-only text.
 */
package kd.ai.ergraph.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null或空串
     */
    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    /**
     * null、空串或只含空白字符
     */
    public static boolean isNullOrBlank(String s) {
        return StringUtils.isBlank(s);
    }
}
