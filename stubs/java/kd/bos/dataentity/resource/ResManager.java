// Stands in for the platform's resource manager: the given text (no translations here), formatted
// with the arguments when there are any.
package kd.bos.dataentity.resource;

public final class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
