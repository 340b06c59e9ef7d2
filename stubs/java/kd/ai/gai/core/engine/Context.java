// Stands in for the platform's chat flow context: the session, user and trace of a chat.
package kd.ai.gai.core.engine;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;

public class Context {
    private final String chatSessionId;
    private final Long userId = RequestContext.get().getCurrUserId();
    private final Long traceId = ID.genLongId();

    Context(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getTraceId() {
        return traceId;
    }

    /** The console calls the action directly, outside any flow. */
    public Long getFlowId() {
        return 0L;
    }

    /** The console runs no skill. */
    public Long getCurrentSkill() {
        return null;
    }
}
