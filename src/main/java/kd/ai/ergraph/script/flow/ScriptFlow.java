/*
 * Offers a fluent builder that scripts fill in and then push() to send one message into a chat
 * session, plus static factories for the stateful FlowMessageImpl. trace(), step() and answer()
 * set the run ids and the type. push() sends the type "step" as a run-step message, and any other
 * type, including none, as an assistant chat message. Both paths take the text from a streamed or
 * whole AIMessage or from text, store the result through MessageService, and record a step log
 * through saveStepLog, which reads process and trace ids from the session's app cache.
 */
package kd.ai.ergraph.script.flow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.TraceLogService;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.mindstack.data.message.AIMessage;
import kd.bos.entity.cache.IAppCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

/**
 * 【脚本中引用】<br>
 * 脚本流程引擎中可使用的方法<br>
 *
 * 流式脚本推送消息
 *
 * 专家会话消息：
 * chatSessionId
 * trace(运行ID)：
 * RunId
 * start: 开始时间毫秒
 * allStepsFinish：
 * stream
 * （推送）
 * 步骤消息：
 * stepIn（输入）RunStepId
 * title
 * text
 * RunStepId // 步骤消息ID
 *
 */
public final class ScriptFlow {
    /**
     * Each call creates a new FlowMessageImpl. The first form generates a round id; the second
     * reuses a given round id so its messages join an existing round.
     */
    public static FlowMessage message(final String chatSessionId) {
        return new FlowMessageImpl(chatSessionId);
    }
    public static FlowMessage message(final String chatSessionId, final long roundId) {
        return new FlowMessageImpl(chatSessionId, roundId);
    }

    private final static Log logger = LogFactory.getLog(ScriptFlow.class);

    /**
     * Source of the content when stream is true, where it must be set. When stream is false it
     * takes precedence over text.
     */
    private AIMessage aiMessage;

    private String chatSessionId;

    private long runId;

    private long runStepId;

    private boolean allStepsFinish;

    /**
     * Start time in epoch milliseconds for the step log. A value of zero or less means the time of
     * push() is used.
     */
    private long start;

    /**
     * Used only as the input recorded in the step log.
     */
    private String stepIn;

    /**
     * 类型 LLM STEP
     */
    private String type;

    /**
     * 标题
     */
    private String title;

    /**
     * 输出内容
     */
    private String text;

    /**
     * 是否替换最新消息
     */
    private boolean replaceLast;

    /**
     * 是否流式
     */
    private boolean stream;

    /**
     * These values are compared case-sensitively against type in push(), so only the exact string
     * "step" selects the step path.
     */
    private enum Type {
        LLM("llm"),
        STEP("step"),
        ;
        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public ScriptFlow chatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        return this;
    }

    public ScriptFlow runId(long runId) {
        this.runId = runId;
        return this;
    }

    public ScriptFlow runStepId(long runStepId) {
        this.runStepId = runStepId;
        return this;
    }

    /**
     * Copied only into run-step messages; the chat path does not use it.
     */
    public ScriptFlow allStepsFinish(boolean allStepsFinish) {
        this.allStepsFinish = allStepsFinish;
        return this;
    }

    public ScriptFlow start(long start) {
        this.start = start;
        return this;
    }

    public ScriptFlow stepIn(String stepIn) {
        this.stepIn = stepIn;
        return this;
    }

    public ScriptFlow type(String type) {
        this.type = type;
        return this;
    }

    public ScriptFlow title(String title) {
        this.title = title;
        return this;
    }


    public ScriptFlow text(String text) {
        this.text = text;
        return this;
    }

    public ScriptFlow aiMessage(AIMessage aiMessage) {
        this.aiMessage = aiMessage;
        return this;
    }

    /**
     * Honoured only by the step path, where it first pushes an empty body.
     */
    public ScriptFlow replaceLast(boolean replaceLast) {
        this.replaceLast = replaceLast;
        return this;
    }

    public ScriptFlow stream(boolean stream) {
        this.stream = stream;
        return this;
    }

    /**
     * Starts a new run with a fresh id and resets the step id to 0, ready for an answer. A
     * following step() keeps this runId and adds a step id.
     */
    public ScriptFlow trace() {
        this.runId = ID.genLongId();
        this.runStepId = 0L;
        this.type = Type.LLM.getValue();
        return this;
    }

    /**
     * Leaves runId unchanged. Call trace() or runId() first, or the step is sent under run id 0.
     */
    public ScriptFlow step() {
        this.runStepId = ID.genLongId();
        this.type = Type.STEP.getValue();
        return this;
    }

    /**
     * Unlike trace(), keeps the current runId, so the answer joins the same run as the earlier
     * steps.
     */
    public ScriptFlow answer() {
        this.type = Type.LLM.getValue();
        this.runStepId = 0L;
        return this;
    }


    public static ScriptFlow create() {
        return new ScriptFlow();
    }

    public static ScriptFlow withChat(String chatSessionId) {
        return new ScriptFlow()
                .chatSessionId(chatSessionId);
    }

    private void pushStepMessage() {
        // With no start given, the step is logged as beginning at push time, so its latency covers
        // only this method.
        final long startTs = start > 0 ? start : System.currentTimeMillis();
        final String runIdStr = String.valueOf(runId);
        final String runStepIdStr = String.valueOf(runStepId);
        StringBuilder chatMessage = new StringBuilder();
        RunStepMessage runStepMessage = new RunStepMessage();
        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        runStepMessage.setId(chatSessionId);
        runStepMessage.setMessageId(runStepIdStr);
        runStepMessage.setStepType(String.valueOf(ChatMessageTypeEnum.RUNSTEP.getId()));
        runStepMessage.setStepTypeName(title);
        runStepMessage.setRunId(runIdStr);
        runStepMessage.setRunStepId(runStepIdStr);
        runStepMessage.setTaskId(runIdStr);
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(stream);
        runStepMessage.setId(chatSessionId);
        runStepMessage.setAllStepsFinish(allStepsFinish);
        runStepMessage.setAnnotations(new ArrayList<>(0));
        runStepMessage.setStepDetailName(title);
        final Context context = FlowCacheData.getContext(chatSessionId);
        // 发送开始消息
        if (replaceLast) {
            // Pushes an empty body first, so the client clears what this step id showed before the
            // new text arrives.
            runStepMessage.setMessage("");
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        }
        if (stream) {
            // Each chunk pushes the cumulative text with the step still IN_PROGRESS. aiMessage
            // must be non-null in this mode.
            aiMessage.nonThinkStream().forEach(s -> {
                s = replaceNullNull(s);
                chatMessage.append(s);
                runStepMessage.setMessage(chatMessage.toString());
                PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
            });
        } else {
            // Without streaming, the whole text is sent once: from aiMessage when it is present,
            // otherwise from text.
            chatMessage.append(aiMessage != null ? aiMessage.getNonThinkText() : text);
            String message = replaceNullNull(chatMessage.toString());
            runStepMessage.setMessage(message);
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        }
        // The final push repeats the full text with COMPLETED status. This closes the step even in
        // the non-streaming case, where the text was already sent once.
        String message = replaceNullNull(chatMessage.toString());
        runStepMessage.setMessage(message);
        runStepMessage.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        // 一定要存入消息
        MessageService.insertMessage(chatSessionId, message, null, null, context.getCurrentSkill(),
                ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());
        // The step log uses title as its step type and stepIn as its input.
        saveStepLog(context, runId, stepIn, message, title, startTs);
    }

    private void pushLLMMessage() {
        final long startTs = start > 0 ? start : System.currentTimeMillis();
        final String runIdStr = String.valueOf(runId);
        final StringBuilder chatMessage = new StringBuilder();
        final Context context = FlowCacheData.getContext(chatSessionId);
        // 消息
        ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
        chatMessageDTO.setId(context.getChatSessionId());
        chatMessageDTO.setTaskId(runIdStr);
        chatMessageDTO.setMessageId(runIdStr);
        chatMessageDTO.setType(ChatMessageTypeEnum.ASSISTANT.getId());
        chatMessageDTO.setRunId(runIdStr);
        chatMessageDTO.setRunStepId(String.valueOf(runStepId));
        chatMessageDTO.setStream(stream);
        chatMessageDTO.setAnnotations(new ArrayList<>(0));
        // text only seeds the message field; every push below overwrites it.
        chatMessageDTO.setMessage(this.text);
        chatMessageDTO.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        if (stream) {
            AtomicInteger index = new AtomicInteger();
            // Each chunk is pushed on its own, with index and seqNo counting up from 0. The step
            // path instead resends the whole text each time.
            aiMessage.nonThinkStream().forEach(s -> {
                s = replaceNullNull(s);
                int i = index.getAndIncrement();
                chatMessage.append(s);
                chatMessageDTO.setIndex(i);
                chatMessageDTO.setSeqNo(i);
                chatMessageDTO.setMessage(s);
                PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
            });
        } else {
            String message = aiMessage != null ? aiMessage.getNonThinkText() : text;
            message = replaceNullNull(message);
            chatMessage.append(message);
            chatMessageDTO.setIndex(0);
            chatMessageDTO.setSeqNo(0);
            chatMessageDTO.setMessage(message);
            PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
        }
        Message message = MessageService.insertMessage(chatSessionId, chatMessage.toString(),
                null, null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT,
                EnableEnum.YES, context.getTraceId());
        // Marks the end of the stream for this run, passing the id of the stored message.
        PushMsgService.pushStreamDown(context, runIdStr, "0", "", String.valueOf(message.getMessageId()), runIdStr);
        // The logged output comes from aiMessage; with text alone it is the text pushed.
        saveStepLog(context, runId, stepIn, aiMessage != null ? aiMessage.getNonThinkText() : chatMessage.toString(),
                title, startTs);
    }

    private static String replaceNullNull(String str) {
        return str;
    }

    /**
     * Any type other than exactly "step", including the null left by create(), goes to the chat
     * path.
     */
    public void push() {
        if (Type.STEP.getValue().equals(type)) {
            pushStepMessage();
        } else {
            pushLLMMessage();
        }
    }

    /**
     * 保存追踪日志
     */
    public static void saveStepLog(final Context context,
                                   final Long runId,
                                   final String stepInput,
                                   final String stepOutput,
                                   final String stepType,
                                   long start) {
        // The begin time comes from start and the finish time is now. Latency is their difference
        // in milliseconds; a start 1000 ms ago gives 1000.
        Date end = KDDateUtils.now();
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
        stepLog.setStepFinishTime(end);
        stepLog.setLatency(new BigDecimal(end.getTime() - start).setScale(0));
        stepLog.setStepInput(stepInput);
        stepLog.setStepFinishTime(new Date());

        Long flowId = context.getFlowId();
        //通过缓存获取引擎运行Id和流程运行ID
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        long processId = 0L;
        // A process id is read from the cache only for a non-zero flow id. An empty cached value
        // gives 0.
        if (flowId != 0) {
            String pid = appCache.get(TraceUtil.flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0L : Long.parseLong(pid);
        }
        String traceId = appCache.get(TraceUtil.flowTraceKey(flowId), String.class);
        stepLog.setGptProcessId(processId);
        // The trace id stored is the cached flow trace id, if any, which replaces the runId set above.
        stepLog.setTraceId(StringUtils.isEmpty(traceId) ? runId : Long.parseLong(traceId));
        long sessionId = TraceUtil.handleAgentLogSessionId(chatSessionId);
        stepLog.setSessionId(sessionId);

        TraceLogService.saveStepLog(stepLog);
    }

    @Override
    public String toString() {
        return "ScriptFlow{" +
                "chatSessionId='" + chatSessionId + '\'' +
                ", runId=" + runId +
                ", runStepId=" + runStepId +
                ", allStepsFinish=" + allStepsFinish +
                ", start=" + start +
                ", stepIn='" + stepIn + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", replaceLast=" + replaceLast +
                ", title='" + title + '\'' +
                '}';
    }
}
