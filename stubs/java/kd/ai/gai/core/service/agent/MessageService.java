// Stands in for the platform's chat message service, keeping the messages of each session in memory.
package kd.ai.gai.core.service.agent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.id.ID;

public final class MessageService {
    private static final Map<String, List<Message>> MESSAGES = new ConcurrentHashMap<>();

    public static Message insertMessage(String chatSessionId, String content, String thinkContent, String contentTag,
                                        Long skillId, ChatMessageTypeEnum type, EnableEnum enable, Long traceId) {
        Message message = new Message();
        message.setMessageId(ID.genLongId());
        message.setType(type.getId());
        message.setContent(content);
        message.setThinkContent(thinkContent);
        message.setContentTag(contentTag);
        message.setCreateTime(new Date());
        return saveJavaMessage(chatSessionId, message);
    }

    public static Message saveJavaMessage(String chatSessionId, Message message) {
        MESSAGES.computeIfAbsent(chatSessionId, k -> new CopyOnWriteArrayList<>()).add(message);
        return message;
    }

    /** The last user message of the session (of the run when runId is given), or null. */
    public static Message getLastUserMessage(String chatSessionId, Long runId) {
        List<Message> messages = MESSAGES.getOrDefault(chatSessionId, List.of());
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.getType() == ChatMessageTypeEnum.USER.getId() && (runId == null || runId.equals(message.getRunId()))) {
                return message;
            }
        }
        return null;
    }
}
