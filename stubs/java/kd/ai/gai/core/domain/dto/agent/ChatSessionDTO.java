// Stands in for the platform's chat session record.
package kd.ai.gai.core.domain.dto.agent;

public class ChatSessionDTO {
    private final String chatSessionId;
    private final String sessionId;

    public ChatSessionDTO(String chatSessionId, String sessionId) {
        this.chatSessionId = chatSessionId;
        this.sessionId = sessionId;
    }

    public String getChatSessionId() { return chatSessionId; }
    public String getSessionId() { return sessionId; }
}
