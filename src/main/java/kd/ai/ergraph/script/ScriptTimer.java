/*
 * Gives scripts the current time in milliseconds, the time elapsed since a value from now(), and a
 * blocking wait.
 */
package kd.ai.ergraph.script;

/**
 * 脚本中使用的 Timer 对象：计时与等待
 */
public final class ScriptTimer {

    private ScriptTimer() {
    }

    /**
     * 当前时间毫秒数
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * 自start（Timer.now()的返回值）以来经过的毫秒数
     */
    public static long elapsed(long start) {
        return System.currentTimeMillis() - start;
    }

    /**
     * 等待指定毫秒数
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers above the script still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
