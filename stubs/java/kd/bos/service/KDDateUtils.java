// Stands in for the platform's date helpers: the clock and time zone of this JVM.
package kd.bos.service;

import java.util.Date;
import java.util.TimeZone;

public final class KDDateUtils {
    public static Date now() {
        return new Date();
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
