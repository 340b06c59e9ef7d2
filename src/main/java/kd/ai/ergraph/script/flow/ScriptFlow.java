package kd.ai.ergraph.script.flow;

/**
 * 【脚本中引用】<br>
 * 脚本流程引擎中可使用的方法<br>
 */
public final class ScriptFlow {
    /**
     * Each call builds a new helper with a freshly generated round id.
     */
    public static FlowMessage message(final String chatSessionId) {
        return new FlowMessageImpl(chatSessionId);
    }
    public static FlowMessage message(final String chatSessionId, final long roundId) {
        return new FlowMessageImpl(chatSessionId, roundId);
    }
}
