/*
 * Answers a natural-language question against an ER graph in up to three LLM stages. A first
 * prompt classifies the question as chat, a direct answer or a data query and rewrites it, using
 * recent chat history, the schema and today's date. Only the query case goes on: the LLM writes a
 * graph script, which is executed, and on failure the script is sent back with the error for
 * repair, up to a configured attempt count. Each stage pushes a run-step message. The question and
 * the script result are then appended to the session's stored history for the next call.
 */
package kd.ai.ergraph.query.impl;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.query.AbstractQueryAgent;
import kd.ai.ergraph.query.QueryResult;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.script.ERGraphScriptEngine;
import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.JsonUtil;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.memory.store.RedisMemoryStore;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Query agent: analyses the question, generates an ER graph script, executes it
 * and asks the LLM to fix the script when execution fails.
 */
public class QueryAgentImpl extends AbstractQueryAgent {

    /**
     * Memory of the LLM most recently built by createLLM; queryV1 reads and writes history through
     * it, so createLLM must run first in each query.
     */
    private Memory memory;
    private final static Log logger = LogFactory.getLog(QueryAgentImpl.class);

    public QueryAgentImpl(Schema schema, Consumer<AgentBuilder<LLM>> builderConsumer, ERGraph g) {
        super(schema, builderConsumer, g);
    }

    /**
     * Builds a fresh LLM bound to the given memory id, backed by the Redis memory store with an
     * unbounded window, and logs every request body. The optional builderConsumer runs after these
     * defaults are set.
     */
    private LLM createLLM(long memoryId) {
        AgentBuilder<LLM> builder = MindStack.llmBuilder()
                .memoryId(memoryId)
                .memoryWindow(MessageSelectors.all()) //记忆窗口
                .memoryProvider(MemoryProvider.provider(RedisMemoryStore.INSTANCE)) //记忆存储器
                .pipelines(new ChatPipeline() {
                    @Override
                    public Map<String, Object> onRequest(Map<String, Object> requestBody, ChatPipelineRequestContext context) {
                        logger.info("[Request]: \n" + requestBody);
                        return ChatPipeline.super.onRequest(requestBody, context);
                    }
                });
        if (builderConsumer != null) {
            builderConsumer.accept(builder);
        }
        LLM llm = builder.build();
        // Captures the new agent's memory in the shared field as a side effect.
        this.memory = AgentContext.ofAgent(llm).getMemory();
        return llm;
    }

    public QueryResult query(String query) {
        return query(query, null);
    }

    public QueryResult query(String query, String chatSessionId) {
        return null;
    }

    @Override
    public QueryResult query(String query, String chatSessionId, Map<String, String> map) {
        // map must not be null; only a case-insensitive "true" for optimize selects optimizeQuery,
        // which itself delegates to queryV1.
        boolean optimize = Boolean.parseBoolean(map.getOrDefault("optimize", "false"));
        if (optimize) {
            return optimizeQuery(query, chatSessionId, map);
        }
        return queryV1(query, chatSessionId, map);
    }

    private QueryResult optimizeQuery(String query, String chatSessionId, Map<String, String> map) {
        return queryV1(query, chatSessionId, map);
    }

    private QueryResult queryV1(String query, String chatSessionId, Map<String, String> map) {
        long ts = System.currentTimeMillis();
        boolean debug = Boolean.parseBoolean(map.getOrDefault("debug", "false"));
        JSONObject params = new JSONObject();
        logger.info("[Query]: " + query);
        String schemaJson = schema.toPromptString();
        String part_of_ergraph_script = part_of_ergraph_script();
        String part_of_sample = part_of_sample();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // These defaults stay in the result for the chat and answer paths: script is empty and
        // jsonData is the empty string, so the saved reply becomes "<reply></reply>".
        String script = "";
        String jsonData = "", type;
        Prompt prompt;
        int statusCode = 0;
        AIMessage ai;

        // A null session gets a new random id and so starts with no stored history; otherwise the
        // session string's hashCode is the memory id, so repeated calls with the same session
        // share history.
        LLM llm = createLLM(chatSessionId == null ? IDUtil.longId() : chatSessionId.hashCode());

        //从存储器里取出对话历史
        memory.loadSnapshot();
        // Only the last getMaxHistoryRounds turns are kept; they are copied into a mutable list
        // because the current question and reply are appended to it and written back as the new
        // snapshot.
        List<Message> history = new ArrayList<>(memory.getWindow(MessageSelectors.recentTurns(g.option().getMaxHistoryRounds())));
        StringBuilder historyString = new StringBuilder(1024);
        // Flattens history into blocks of message type, newline and text, separated by blank
        // lines, for the step 0 prompt.
        for (Message message : history) {
            if (historyString.length() > 0) {
                historyString.append("\n\n");
            }
            historyString.append(message.getType()).append(":\n");
            historyString.append(message.getText());
        }
        String question, details;
        Long runId;
        Boolean allStepsFinish;


        //Step 0: 初步意图分析
        prompt = loadFromResourceOrConfig(map.get("step1_analysis"), "step0_chat_with_history.md", "history", historyString, "query", query, "today", today, "schema", schemaJson);
        // Memory is cleared before each generate so the model gets only this prompt; earlier turns
        // reach it only through the history text embedded above.
        memory.clear(); //清除记忆

        ai = llm.generate(prompt);
        // Parsing assumes a json block with type, rewritten_question, reply and task, where task
        // is itself a JSON string holding query_object and details.
        String json = extractFirstBlock(ai.getNonThinkText(), "json");
        JSONObject chatRet = JsonUtil.parseObject(json);
        type = chatRet.getString("type");
        question = chatRet.getString("rewritten_question");
        String task = chatRet.getString("task");
        JSONObject taskJo = JSONObject.parseObject(task);
        String queryObject = taskJo.getString("query_object");
        details = taskJo.getString("details");

        // One runId ties together all step messages and step logs of this query, while each step
        // gets its own runStepId.
        runId = ID.genLongId();
        allStepsFinish = false;
        params.put("chatSessionId", chatSessionId);
        params.put("runId", runId);
        params.put("title", ResManager.loadKDString("理解查询任务", "QueryAgentImpl_auto_1", "ai-gai-core"));
        params.put("runStepId", ID.genLongId());
        params.put("allStepsFinish", allStepsFinish);
        params.put("start", ts);
        // In debug mode an empty replaceMsg is sent; otherwise the step shows the task details.
        params.put("replaceMsg", debug ? "" : details);

        //记录step0结果
        pushRunStepResultMessage(ai, params);

        String reply = chatRet.getString("reply");
        // "chat" only records the status; "answer" also pushes the step 0 reply to the session
        // context; every other type continues to script generation.
        if ("chat".equals(type)) {
            statusCode = QueryStatus.Chat.ordinal();
        } else if ("answer".equals(type)) {
            statusCode = QueryStatus.ANSWER.ordinal();
            pushMessage(FlowCacheData.getContext(chatSessionId), reply, false);

        } else {
            params.put("title", ResManager.loadKDString("解析查询条件", "QueryAgentImpl_auto_2", "ai-gai-core"));
            params.put("runStepId", ID.genLongId());
            // params is reused for the second step, marking all steps finished and attaching the
            // rendered step 0 prompt.
            params.put("allStepsFinish", true);
            params.put("start", ts);
            params.put("stepIn", prompt.render());

            ts = System.currentTimeMillis();

            //生成查询代码
            Object[] genScriptParameters = new Object[]{"today", today, "question", question, "task", task, "schema", schemaJson, "part_of_ergraph_script", part_of_ergraph_script, "part_of_sample", part_of_sample};
            // map.get(queryObject) and step2_gen_script (defaulting to step2_gen_script.md) select
            // the generation prompt for the object named by step 0.
            prompt = loadFromResourceOrConfig(map.get(queryObject), map.getOrDefault("step2_gen_script", "step2_gen_script.md"), genScriptParameters);
            memory.clear(); //清除记忆


            ai = llm.generate(prompt);
            params.put("replaceMsg", debug ? "" : ResManager.loadKDString("正在根据查询任务生成查询脚本,请稍等!", "QueryAgentImpl_auto_3", "ai-gai-core"));
            pushRunStepResultMessage(ai, params);

            script = getScript(ai);
            logger.info("[GenScript]: " + script);
            logger.info("[GenScript Prompt]: " + prompt);

            // Reset to null so a script that never succeeds returns no data.
            jsonData = null;
            Context context = FlowCacheData.getContext(chatSessionId);
            // N is the total number of execution attempts: the condition increments i before the
            // body, so i runs 1..N. With N = 3 there are up to three executions and two repair
            // prompts; with N of 0 or less nothing executes and jsonData stays null.
            final int N = g.option().getScriptAutoFixRetryCount();
            for (int i = 0; i++ < N; ) {
                try {
                    ts = System.currentTimeMillis();
                    // A new engine is created for each attempt; the raw result is saved as a step
                    // log with its timing before conversion.
                    Object data = ERGraphScriptEngine.create(g).execute(script);
                    saveStepLog(context, runId, script, (data == null ? "" : data.toString()), ResManager.loadKDString("脚本执行时间", "QueryAgentImpl_auto_4", "ai-gai-core"), ts, System.currentTimeMillis());
                    logger.info("[OriginalData]:{},[time]:{} " + data, (System.currentTimeMillis() - ts) / 1000);
                    // String results are kept as they are; anything else is serialized to JSON.
                    jsonData = (data instanceof String) ? (String) data : JsonUtil.toJSONString(data);
                    logger.info("[JsonData]: " + jsonData);
                    statusCode = QueryStatus.ASK.ordinal();
                    break;
                } catch (Exception e) {
                    logger.warn("Round-" + i + " script  execute error: " + e.getMessage(), e);
                    // Every failed attempt except the last asks the LLM to repair the script,
                    // passing the failing script and the exception message as extra prompt
                    // variables.
                    if (i != N) {
                        logger.info("Fix script...(max loop=" + N + ")");
                        prompt = loadFromResourceOrConfig(map.get("step3_regen_script"), "step4_fix_script.md", genScriptParameters);
                        prompt.getVarProvider().set("script", script).set("error", e.getMessage());
                        memory.clear(); //清除记忆

                        ai = llm.generate(prompt);
                        saveStepLog(context, runId, script, ai.getNonThinkText(), ResManager.loadKDString("出错重试", "QueryAgentImpl_auto_5", "ai-gai-core"), ts, System.currentTimeMillis());

                        script = getScript(ai);
                        logger.info("[ReGenScript]: " + script);
                    } else {
                        //最大自动修复次数 最后一次尝试执行仍然失败
                        statusCode = QueryStatus.FIX.ordinal();
                        // The last failure returns at once with FIX status and the failing script,
                        // skipping the history save below.
                        return QueryResult.builder().scriptCode(script).jsonData(jsonData).statusCode(statusCode).build();
                    }
                }
            }
        }


        // Measures from the latest reset of ts, not from the start of the query.
        long used = System.currentTimeMillis() - ts;
        logger.info("[Used]: " + used + "ms");

        //将新的对话记录保存到存储器
        history.add(new UserMessage(query)); // 保存本次查询
        // History stores the raw query and the script result wrapped in reply tags, not the
        // rewritten question or the reply text.
        String aiMessage = ("<reply>" + jsonData + "</reply>");
        history.add(AIMessage.fromText(aiMessage));
        memory.setSnapshot(history);
        memory.saveSnapshot();
        ts = System.currentTimeMillis() - ts;
        logger.info("[Used]: " + ts + "ms");

        // responseText carries step 0's reply on every path.
        return QueryResult.builder().scriptCode(script).jsonData(jsonData).responseText(reply).statusCode(statusCode).build();
    }

}
