/*
 * Gives each calling thread its own cached SimpleDateFormat per pattern, so no formatter instance
 * is shared between threads; the per-thread maps are kept in one shared LRU map holding up to 2048
 * threads.
 */
package kd.ai.ergraph.utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 获取一个线程安全的，带缓存的SimpleDateFormat
     *
     * @param dateFormatPattern 日期格式模式
     * @return SimpleDateFormat
     */
    public static SimpleDateFormat getDateFormat(String dateFormatPattern) {
        Thread t = Thread.currentThread();
        Map<String, SimpleDateFormat> map;
        // The outer map is locked because an access-ordered LRU map reorders entries even on get;
        // the inner map is touched only by its own thread, so the lookup below runs unlocked.
        synchronized (thSDFMap) {
            map = thSDFMap.get(t);
            if (null == map) {
                map = thSDFMap.computeIfAbsent(Thread.currentThread(), k -> new HashMap<>());
            }
        }
        return map.computeIfAbsent(dateFormatPattern, k -> new SimpleDateFormat(k));
    }

    private static final Map<Thread, Map<String, SimpleDateFormat>> thSDFMap = new LRUCacheMap<>(2048);
}
