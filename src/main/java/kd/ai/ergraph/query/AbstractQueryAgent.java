/*
 * Base for query agents that keep a schema, an agent-builder callback and an ERGraph for
 * subclasses, and load prompt templates either from configuration or from resources beside the
 * concrete class. Its static helpers send model output to a chat session's push channel. They also
 * persist assistant messages, run steps and run status, write trace step logs whose ids are cached
 * per flow for later calls, pull fenced code from model replies and read values from the
 * gai_n2a_param_config entity. pushRunStepResultMessage ends by calling saveStepLog, so each
 * run-step push also produces one log entry.
 */
package kd.ai.ergraph.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.Schema;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.AgentSkillTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.utils.Maps;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractQueryAgent implements QueryAgent {
    protected static final Log logger = LogFactory.getLog(AbstractQueryAgent.class);

    protected enum QueryStatus {
        Chat, ASK, ANSWER, FIX
    }

    protected final ERGraph g;
    protected final Schema schema;
    protected final Consumer<AgentBuilder<LLM>> builderConsumer;

    public AbstractQueryAgent(Schema schema, Consumer<AgentBuilder<LLM>> builderConsumer, ERGraph g) {
        this.schema = schema;
        this.builderConsumer = builderConsumer;
        this.g = g;
    }

    /**
     * Both part_of_* helpers render a shared prompt fragment without supplying any variables.
     */
    protected String part_of_ergraph_script() {
        return loadFromResource("part_of_ergraph_script.md").render();
    }

    protected String part_of_sample() {
        return loadFromResource("part_of_sample.md").render();
    }

    /**
     * Passes the runtime class of the concrete agent, not this base class, along with the
     * variables wrapped in a MapVarProvider.
     */
    protected Prompt loadFromResource(String resName, Object... keyValues) {
        return Prompt.load(resName, getClass(), new MapVarProvider(Maps.of(keyValues)));
    }

    protected Prompt loadFromResourceOrConfig(String resName, String defaultResName, Object... keyValues) {
        // A null resName skips the configuration lookup entirely; a configured prompt takes
        // precedence, and the resource named by defaultResName is used only when none is found.
        Prompt prompt = resName == null ? null : DefaultConfiguration.get().promptProvider().get(resName);
        if (prompt == null) {
            return loadFromResource(defaultResName, keyValues);
        }

        MapVarProvider varProvider = new MapVarProvider(Maps.of(keyValues));
        // The configured prompt was obtained without these variables, so each one is applied to it
        // as a separate parameter.
        if (!varProvider.isEmpty()) {
            varProvider.keySet().forEach(key -> {
                prompt.param(key, varProvider.get(key));
            });
        }
        return prompt;
    }

    /**
     * 通道输出一段语句
     *
     * @param ai
     * @param chatSessionId
     * @param stepTitle     如果为空，直接输出，否则输出开始和结束提示
     * @param showStep
     */
    public static void pushMessage(AIMessage ai, String chatSessionId, String stepTitle, boolean showStep) {
        // When the step is hidden, each status line replaces the previous one, so the "done" text
        // overwrites the "starting" text in place.
        boolean replaceLastMessage = !showStep;
        String taskId = String.valueOf(ID.genLongId());
        AtomicInteger index = new AtomicInteger();
        Context context = FlowCacheData.getContext(chatSessionId);
        if (StringUtils.isNotEmpty(stepTitle)) {
            String text = ResManager.loadKDString("%1$s开始%2$s:", "AbstractQueryAgent_0", "ai-gai-core", new Object[] { "✨ ", stepTitle });
            pushMessage(context, text, replaceLastMessage);
            if (showStep) {
                MessageService.insertMessage(chatSessionId, text, null, null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());

                // Recursing with a null title takes the else branch below, which streams the reply
                // and stores it as a normal assistant message after the stored step heading.
                pushMessage(ai, chatSessionId, null, true);
            } else {
                // In this branch the reply is only read; it is neither pushed nor stored, and only
                // the two status lines reach the user.
                ai.getText();
                text = ResManager.loadKDString("%1$s已完成%2$s", "AbstractQueryAgent_1", "ai-gai-core", new Object[] { "✅ ", stepTitle });
                pushMessage(context, text, replaceLastMessage);
            }
        } else {
            // All parts share one taskId and get consecutive indexes from 0. The stored message
            // then keeps the non-thinking text and the thinking text separately.
            ai.stream().forEach(part -> {
                PushMsgService.pushStreamChat(context, taskId, "0", index.getAndIncrement(), part, false, null);
            });
            MessageService.insertMessage(chatSessionId, ai.getNonThinkText(), ai.getThinkText(), null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());
        }
    }

    /**
     * Reads the run-step fields from JSON and passes 0 for end, since the overload overwrites end
     * with the current time anyway.
     */
    public static void pushRunStepResultMessage(AIMessage ai, JSONObject params) {
        String chatSessionId = params.getString("chatSessionId");
        String title = params.getString("title");
        Long runId = params.getLong("runId");
        Long runStepId = params.getLong("runStepId");
        Boolean allStepsFinish = params.getBoolean("allStepsFinish");
        Long start = params.getLong("start");
        String stepIn = params.getString("stepIn");
        String replaceMsg = params.getString("replaceMsg");
        pushRunStepResultMessage(ai, chatSessionId, title, runId, runStepId,
                stepIn, allStepsFinish, start, 0L, replaceMsg);
    }

    /**
     * Pushes a run-step card, either streamed from the reply or filled with a fixed replacement
     * text. Unless the content is empty, it then saves a RUNSTEP message and a completed run step.
     * It closes the run when allStepsFinish is set and always writes a step log.
     */
    public static void pushRunStepResultMessage(AIMessage ai, String chatSessionId, String title,
                                                Long runId, Long runStepId, String stepIn,
                                                Boolean allStepsFinish, long start, long end, String replaceMsg) {
        StringBuilder chatMessage = new StringBuilder();
        String stepType = "2";
        RunStepMessage runStepMessage = new RunStepMessage();
        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        runStepMessage.setId(chatSessionId);
        runStepMessage.setMessageId(String.valueOf(runStepId));
        runStepMessage.setStepType(stepType);
        runStepMessage.setStepTypeName(title);
        runStepMessage.setRunId(String.valueOf(runId));
        runStepMessage.setRunStepId(String.valueOf(runStepId));
        runStepMessage.setTaskId(String.valueOf(runId));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setAllStepsFinish(allStepsFinish);

        List<BaseAnnotation> annotations = new ArrayList<>(10);
        runStepMessage.setAnnotations(annotations);
        runStepMessage.setStepDetailName(title);

        Context context = FlowCacheData.getContext(chatSessionId);
        String contentTag = replaceMsg;
        // A replacement text is pushed once, already completed, and the model reply is never
        // streamed to the client.
        if (StringUtils.isNotEmpty(replaceMsg)) {
            runStepMessage.setMessage(replaceMsg);
            runStepMessage.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        } else {
            // Each push carries the accumulated text, not just the new part. Parts "Hel" and "lo"
            // push "Hel", then "Hello", and the final push repeats "Hello" with status COMPLETED.
            ai.nonThinkStream().forEach(part -> {
                chatMessage.append(part);
                runStepMessage.setMessage(chatMessage.toString());
                PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
            });
            runStepMessage.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
            runStepMessage.setMessage(chatMessage.toString());
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
            contentTag = ai.getNonThinkText();
        }

        // Persistence is skipped for empty content. The passed runId and runStepId are replaced
        // here: the run id comes from the session's last user message and a new step id is
        // generated. The ids sent in the pushed card therefore differ from the stored ones.
        if (StringUtils.isNotEmpty(contentTag)) {
            Message userMessage = MessageService.getLastUserMessage(chatSessionId, null);
            runId = userMessage.getRunId();
            runStepId = ID.genLongId();
            ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
            Message message = new Message();
            message.setSessionId(Long.parseLong(chatSessionDTO.getSessionId()));
            message.setMessageId(ID.genLongId());
            message.setType(ChatMessageTypeEnum.RUNSTEP.getId());
            message.setContentTag(contentTag);
            message.setRunId(runId);
            message.setRunStepId(runStepId);
            message.setCreateTime(KDDateUtils.now());
            Message stepMessage = MessageService.saveJavaMessage(chatSessionId, message);

            RunStep runStep = new RunStep();
            runStep.setRunId(runId);
            runStep.setRunStepId(runStepId);
            runStep.setType(title);
            runStep.setMessageId(stepMessage.getMessageId());
            runStep.setAgentSkillType(AgentSkillTypeEnum.TOOL.getId());
            runStep.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
            // The run step references the saved message by its id, so the message must be saved
            // first.
            RunService.saveJavaRunStep(context, runStep);
        }

        //是否结束执行
        if (allStepsFinish) {
            // Uses the run id taken from the last user message when the block above ran, and
            // otherwise the one passed in.
            Run run = RunService.getRunById(runId);
            run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
            RunService.saveRun(run);
        }

        // The end argument is ignored; latency is measured up to this point. The logged output is
        // the reply's non-thinking text even when a replacement text was shown.
        end = System.currentTimeMillis();
        saveStepLog(context, runId, stepIn, ai.getNonThinkText(), title, start, end);
    }

    /**
     * Latency is end minus start in milliseconds: start 1000 and end 1450 give 450.
     */
    public static void saveStepLog(Context context, Long runId, String stepInput, String stepOutput, String stepType, long start, long end) {
        StepLog stepLog = new StepLog();
        String chatSessionId = context.getChatSessionId();
        Long userId = context.getUserId();
        stepLog.setChatSessionId(chatSessionId);
        stepLog.setTraceId(runId);
        stepLog.setStepInput(stepInput);
        stepLog.setStepOutput(stepOutput);
        stepLog.setUserId(userId);
        stepLog.setStepType(stepType);
        stepLog.setStepBeginTime(new Date(start));
        stepLog.setStepFinishTime(new Date(end));
        stepLog.setLatency(new BigDecimal(end - start).setScale(0));
        stepLog.setStepInput(stepInput);
        // This replaces the finish time set from end above. The traceId set from runId is also
        // overwritten below by the cached flow trace id, if any.
        stepLog.setStepFinishTime(new Date());
        Long flowId = context.getFlowId();
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        long processId = 0L;
        // A flow id of 0 skips the process lookup, and a missing cached value also leaves the
        // process id at 0.
        if (flowId != 0L) {
            String pid = appCache.get(TraceUtil.flowProcessKey(flowId), String.class);
            processId = kd.bos.util.StringUtils.isEmpty(pid) ? 0L : Long.parseLong(pid);
        }
        String traceId = appCache.get(TraceUtil.flowTraceKey(flowId), String.class);
        stepLog.setGptProcessId(processId);
        // The trace id cached for this flow replaces runId; with none cached runId stays.
        stepLog.setTraceId(kd.bos.util.StringUtils.isEmpty(traceId) ? runId : Long.parseLong(traceId));

        // The session id is resolved through TraceUtil from the chat session id rather than taken
        // from the context.
        long sessionId = TraceUtil.handleAgentLogSessionId(chatSessionId);
        stepLog.setSessionId(sessionId);
        StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
        // Caching the returned trace id under the flow key lets the next step log in the same flow
        // read it above and join the same trace.
        if (result != null) {
            appCache.put(TraceUtil.flowTraceKey(flowId), String.valueOf(result.getTraceId()));
            appCache.put(TraceUtil.chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
        }
    }

    /**
     * Order matters: "```java" is a prefix of "```javascript", so javascript must be tried first,
     * or a javascript block would be returned starting with "script".
     */
    private static final String[] LANGUAGES = {"javascript", "gremlin", "script", "java", "json"};

    /**
     * The first language whose fence appears wins; if no listed fence is found, the whole
     * non-thinking reply is returned as the script.
     */
    public static String getScript(AIMessage ai) {
        String script = ai.getNonThinkText();
        for (String language : LANGUAGES) {
            String code = extractFirstBlock(script, language);
            if (code != null) {
                return code;
            }
        }
        return script;
    }

    /**
     * Returns null when the fence is absent. For "x```gremlin\ng.V()\n```" the text after the tag
     * is "\ng.V()\n```". Cutting at the closing fence leaves "\ng.V()\n", and stripping one
     * newline from each end gives "g.V()". Without a closing fence, everything after the tag is
     * kept.
     */
    public static String extractFirstBlock(String script, String language) {
        String tag = "```" + language;
        int p = script.indexOf(tag);
        if (p == -1) {
            return null;
        }
        String code = script.substring(p + tag.length());
        p = code.indexOf("```");
        if (p != -1) {
            code = code.substring(0, p);
        }
        if (!code.isEmpty() && code.charAt(0) == '\n') {
            code = code.substring(1);
        }
        if (!code.isEmpty() && code.charAt(code.length() - 1) == '\n') {
            code = code.substring(0, code.length() - 1);
        }
        return code;
    }

    /**
     * Wraps the text as a single "text" element and pushes it with message id "0", replacing the
     * previous pushed message when requested.
     */
    public static void pushMessage(Context context, String message, boolean replaceLastMessage) {
        MsgNodeMessage msgNodeMessage = new MsgNodeMessage();
        List<MsgNodeMessage.MessageElement> messageElementList = new ArrayList<>(1);
        MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
        messageElement.setType("text");
        messageElement.setValue(message);
        messageElementList.add(messageElement);
        msgNodeMessage.setElementList(messageElementList);
        msgNodeMessage.setReplaceLastMessage(replaceLastMessage);
        PushMsgService.pushMultiMsg(context, msgNodeMessage.isReplaceLastMessage(), messageElementList, StrUtils.longAsString(0L));
    }

    /**
     * Looks up one cached record whose name equals key. A non-empty value_tag is preferred over
     * value, and a missing record yields an empty string rather than null.
     */
    public static String queryFromKey(String key) {
        QFilter qFilter = new QFilter("name", "=", key);
        DynamicObject configs = BusinessDataServiceHelper.loadSingleFromCache(
            "gai_n2a_param_config",
            "name,value,value_tag",
            new QFilter[] { qFilter });
        if (configs != null) {
            String value = configs.getString("value");
            String valueTag = configs.getString("value_tag");
            return kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
        }
        return "";
    }
}
