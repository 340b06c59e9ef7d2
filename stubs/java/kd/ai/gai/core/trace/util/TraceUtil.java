// Stands in for the platform's trace keys in the engine cache.
package kd.ai.gai.core.trace.util;

import kd.ai.gai.core.engine.EngineCache;

import org.apache.commons.lang3.StringUtils;

public final class TraceUtil {

    public static String flowProcessKey(Long flowId) {
        return "flow_process_" + flowId;
    }

    public static String flowTraceKey(Long flowId) {
        return "flow_trace_" + flowId;
    }

    public static String chatSessionKey(String chatSessionId) {
        return "chat_session_" + chatSessionId;
    }

    /** The log session id cached for the chat session, 0 when none is yet. */
    public static long handleAgentLogSessionId(String chatSessionId) {
        String id = EngineCache.getAppCache(chatSessionId).get(chatSessionKey(chatSessionId), String.class);
        return StringUtils.isEmpty(id) ? 0L : Long.parseLong(id);
    }
}
