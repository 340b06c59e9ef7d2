// Stands in for the platform's chat session service, keeping the sessions in memory.
package kd.ai.gai.core.service.agent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.bos.id.ID;

public final class ChatService {
    private static final Map<String, ChatSessionDTO> SESSIONS = new ConcurrentHashMap<>();

    public static ChatSessionDTO createChatSession() {
        ChatSessionDTO session = new ChatSessionDTO(UUID.randomUUID().toString(), String.valueOf(ID.genLongId()));
        SESSIONS.put(session.getChatSessionId(), session);
        return session;
    }

    public static ChatSessionDTO getChatSession(String chatSessionId) {
        return SESSIONS.get(chatSessionId);
    }
}
