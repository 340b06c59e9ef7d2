// Stands in for the platform's push to the chat window: prints every push to stdout.
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.message.MsgNodeMessage;

public final class PushMsgService {
    private static final SerializeConfig FIELDS = new SerializeConfig(true);

    public static void pushStreamChat(Context context, String taskId, String status, int index, String content,
                                      boolean finish, List<BaseAnnotation> annotations) {
        System.out.println("[push " + taskId + "#" + index + "] " + content);
    }

    public static void pushResult(Context context, String action, Object result) {
        System.out.println("[push " + action + "] " + JSON.toJSONString(result, FIELDS));
    }

    public static void pushMultiMsg(Context context, boolean replaceLastMessage,
                                    List<MsgNodeMessage.MessageElement> elements, String nodeId) {
        for (MsgNodeMessage.MessageElement element : elements) {
            System.out.println((replaceLastMessage ? "[push, replaces last] " : "[push] ") + element.getValue());
        }
    }

    public static void pushStreamDown(Context context, String taskId, String status, String content,
                                      String messageId, String runId) {
        System.out.println("[push end " + taskId + "] message " + messageId);
    }
}
