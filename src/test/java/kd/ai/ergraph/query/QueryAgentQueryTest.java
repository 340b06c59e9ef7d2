/*
 * Drives the query action end to end with canned model replies: ask writes the replies to a temp
 * file, points the system property ergraph.llm.replies at it and calls QueryAction.invokeAction
 * with the schema ids, model and question. Before all tests the graph is dropped and rebuilt
 * through the "///graphize:" command, which is sent with no session and no replies. A session made
 * by session() has its flow trace cached first. Each question asked in a session is saved as the
 * user message of a new run, and the answer JSON is read for statusCode, data and reply.
 */
package kd.ai.ergraph.query;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.mindstack.agent.memory.store.RedisMemoryStore;
import kd.bos.id.ID;
import kd.ai.ergraph.service.GraphizeService;
import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class QueryAgentQueryTest {

    /**
     * First reply of a data question: a classification of type query with demo_salesorder as the
     * object; the tests put the script replies after it.
     */
    private static final String QUERY = "```json\n{\"type\": \"query\", \"reply\": \"\", \"rewritten_question\": \"q\", "
            + "\"task\": {\"query_object\": \"demo_salesorder\", \"details\": \"d\"}}\n```";
    /**
     * Script reply that sorts the order rows by amount, with false as the last argument, and
     * returns the first row's billno; the test expects SO-2024-0001.
     */
    private static final String MAX_BILLNO = "```javascript\nvar rows = g.V().hasLabel('demo_salesorder').valueMap(['billno', 'amount']).toList();\n"
            + "Util.sortProperty(rows, 'amount', false);\nreturn rows.get(0).billno;\n```";

    @BeforeAll
    static void graphize() {
        HostData.load(null);
        GraphizeService.create().unGraphize(1L, 31L, true);
        ask(null, "///graphize:");
    }

    @AfterAll
    static void reset() {
        // Cleared so the replies file of the last ask does not stay set for other test classes in
        // the same JVM.
        System.clearProperty("ergraph.llm.replies");
        HostData.load(null);
    }

    // a chat session as the console (the platform) opens it: the flow's trace id cached
    private static String session() {
        String chatSessionId = ChatService.createChatSession().getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // Caches the trace id under the flow's trace key; the second half of the first test skips
        // this step on purpose.
        EngineCache.getAppCache(chatSessionId).put(TraceUtil.flowTraceKey(context.getFlowId()), String.valueOf(context.getTraceId()));
        return chatSessionId;
    }

    // the user message of a new run saved as the console does, then the action with the LLM's replies in a fresh file
    private static JSONObject ask(String chatSessionId, String question, String... replies) {
        // Copied into a HashMap because Map.of gives an immutable map and chatSessionId may be
        // added below.
        Map<String, String> map = new HashMap<>(Map.of("schemaId", "1", "graphizeSchemaId", "31", "model", "demo-chat", "userInput", question));
        // With no session, as in the graphize call, no run or message is saved and no
        // chatSessionId is passed.
        if (chatSessionId != null) {
            Run run = new Run();
            run.setRunId(ID.genLongId());
            RunService.saveRun(run);
            Message message = new Message();
            message.setType(ChatMessageTypeEnum.USER.getId());
            message.setContent(question);
            message.setRunId(run.getRunId());
            MessageService.saveJavaMessage(chatSessionId, message);
            map.put("chatSessionId", chatSessionId);
        }
        try {
            Path file = Files.createTempFile("replies", ".txt");
            file.toFile().deleteOnExit();
            // Every reply follows a "=== reply ===" line, so three replies read marker, reply,
            // marker, reply, marker, reply; with none the file holds only the first marker.
            Files.writeString(file, "=== reply ===\n" + String.join("\n=== reply ===\n", replies));
            System.setProperty("ergraph.llm.replies", file.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> out = new QueryAction().invokeAction("query", map);
        // Every call must end without error; the answer text is shown if it does not.
        assertEquals("false", out.get("error"), out.get("answer"));
        // Only session calls parse the answer as JSON; the graphize call returns null.
        return chatSessionId == null ? null : JSONObject.parseObject(out.get("answer"));
    }

    @Test
    void aDataQuestionReturnsWhatTheGraphHolds() {
        JSONObject answer = ask(session(), "销售订单有多少张？", QUERY, "```javascript\nreturn g.V().hasLabel('demo_salesorder').count();\n```");
        // statusCode 1 marks a data answer; the tests below expect 0 for a chat reply, 2 for a
        // direct answer and 3 when the script retries run out.
        assertEquals(1, answer.getIntValue("statusCode"));
        // permissions on: the user sees the orders of customers 2001 and 2002 only
        assertEquals("4", answer.getString("data"));
        // a session with no flow trace cached: the step logs keep the run id
        answer = ask(ChatService.createChatSession().getChatSessionId(), "销售订单有多少张？", QUERY,
                "```javascript\nreturn g.V().hasLabel('demo_salesorder').count();\n```");
        // The count is 4 both with and without the cached trace.
        assertEquals("4", answer.getString("data"));
    }

    @Test
    void chatAndAnswerReplyAtOnceAndTheNextQuestionHasTheHistory() {
        String chatSessionId = session();
        JSONObject answer = ask(chatSessionId, "你好",
                "```json\n{\"type\": \"chat\", \"reply\": \"你好！\", \"rewritten_question\": \"你好\", \"task\": \"{}\"}\n```");
        assertEquals(0, answer.getIntValue("statusCode"));
        assertEquals("你好！", answer.getString("reply"));

        answer = ask(chatSessionId, "订单有哪些字段？",
                "```json\n{\"type\": \"answer\", \"reply\": \"编号、日期、金额\", \"rewritten_question\": \"q\", \"task\": {\"details\": \"d\"}}\n```");
        assertEquals(2, answer.getIntValue("statusCode"));
        assertEquals("编号、日期、金额", answer.getString("reply"));

        // The memory store is keyed by the session id's hashCode; after two turns it holds four
        // messages, with the two questions at 0 and 2.
        List<kd.ai.mindstack.data.message.Message> memory = RedisMemoryStore.INSTANCE.get(chatSessionId.hashCode());
        assertEquals(4, memory.size());
        assertEquals("你好", memory.get(0).getText());
        assertEquals("订单有哪些字段？", memory.get(2).getText());
    }

    @Test
    void aWrongScriptIsFixedUntilTheRetriesEnd() {
        String wrong = "```javascript\nreturn g.V().nosuch();\n```";
        // The failing script makes the action take the next reply as a new script, so the third
        // reply gives the answer.
        JSONObject answer = ask(session(), "金额最大的订单？", QUERY, wrong, MAX_BILLNO);
        assertEquals(1, answer.getIntValue("statusCode"));
        assertEquals("SO-2024-0001", answer.getString("data"));

        // Three failing scripts use up the retries: statusCode 3 and no data.
        answer = ask(session(), "金额最大的订单？", QUERY, wrong, wrong, wrong);
        assertEquals(3, answer.getIntValue("statusCode"));
        assertNull(answer.getString("data"));
    }
}
