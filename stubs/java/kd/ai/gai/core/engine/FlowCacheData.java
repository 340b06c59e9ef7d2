// Stands in for the platform's flow cache: the chat context of each chat session, made on first use.
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlowCacheData {
    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();

    public static Context getContext(String chatSessionId) {
        return CONTEXTS.computeIfAbsent(chatSessionId, Context::new);
    }
}
