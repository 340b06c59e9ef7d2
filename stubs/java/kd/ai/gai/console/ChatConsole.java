// Stands in for the platform's chat window: reads lines from stdin (a line ending with \ goes on with
// the next one), saves each as the user message of a new run in one chat session, and calls the query
// action with the entries of the host data's "console" section (schemaId, graphizeSchemaId, model, ...).
package kd.ai.gai.console;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ergraph.query.QueryAction;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.id.ID;
import kd.bos.servicehelper.HostData;

public final class ChatConsole {

    public static void main(String[] args) throws IOException {
        JSONObject console = HostData.get().getJSONObject("console");
        ChatSessionDTO session = ChatService.createChatSession();
        String chatSessionId = session.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // the trace of the chat flow, cached as the platform does when the flow starts
        EngineCache.getAppCache(chatSessionId).put(TraceUtil.flowTraceKey(context.getFlowId()), String.valueOf(context.getTraceId()));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        StringBuilder input = new StringBuilder();
        System.out.print("> ");
        for (String line; (line = in.readLine()) != null; ) {
            if (line.endsWith("\\")) {
                input.append(line, 0, line.length() - 1).append('\n');
                continue;
            }
            String userInput = input.append(line).toString();
            input.setLength(0);
            if (!userInput.isBlank()) {
                Run run = new Run();
                run.setRunId(ID.genLongId());
                run.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                RunService.saveRun(run);
                Message message = new Message();
                message.setSessionId(Long.parseLong(session.getSessionId()));
                message.setMessageId(ID.genLongId());
                message.setType(ChatMessageTypeEnum.USER.getId());
                message.setContent(userInput);
                message.setRunId(run.getRunId());
                message.setCreateTime(new Date());
                MessageService.saveJavaMessage(chatSessionId, message);

                Map<String, String> map = new HashMap<>();
                if (console != null) {
                    console.forEach((k, v) -> map.put(k, String.valueOf(v)));
                }
                map.put("userInput", userInput);
                map.put("chatSessionId", chatSessionId);
                Map<String, String> output = new QueryAction().invokeAction("query", map);
                if ("true".equals(output.get("error"))) {
                    System.out.println("error: true");
                }
                System.out.println(output.get("answer"));
            }
            System.out.print("> ");
        }
    }
}
