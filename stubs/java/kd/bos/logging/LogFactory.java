// Stands in for the platform's log factory.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public final class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
