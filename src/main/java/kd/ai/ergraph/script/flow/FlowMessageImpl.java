/*
 * Implements FlowMessage for one chat session and one round id, sending script output either as
 * run-step progress or as chat answers, and saving step logs. step() and chat() open a segment:
 * they take a new step id, clear the accumulated content, restart the timer, and choose the step
 * or chat path through stepFinished. push() puts the content already pushed in the segment ahead
 * of the new content, sends the whole through pushStepMessage or pushChatMessage, and keeps the
 * text returned. update() clears that text first, and log() records it as a step log's output. All
 * state sits in mutable fields with no locking.
 */
package kd.ai.ergraph.script.flow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.StringUtil;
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
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

public final class FlowMessageImpl implements FlowMessage  {
    /**
     * Looked up once in the constructor and used by saveLog; the two push helpers fetch the
     * context again on each call.
     */
    private final Context context;
    private final String chatSessionId;
    private final long roundId;
    private boolean debug = false;
    /**
     * Holds the title of the latest push, possibly null. lastTitle keeps the last non-null title
     * given before it and is used whenever the current title is null.
     */
    private String title;
    private String lastTitle;
    /**
     * True selects the chat path in push. It starts true, so pushes made before any step() go out
     * as chat messages.
     */
    private boolean stepFinished = true;

    private long stepId;

    /**
     * Start of the current timing interval, set by step(), chat() and after each push. saveLog and
     * the debug title both measure from it, so log() called before any of those has no start time.
     */
    private Date fromTime;

    /**
     * Text pushed so far in the current segment. Each push sends it again ahead of the new content
     * and then replaces it with the full result.
     */
    private String content;

    public FlowMessageImpl(final String chatSessionId) {
         // Without a round id a new one is generated, so each instance built this way is its own
         // round.
         this(chatSessionId, IDUtil.longId());
    }

    public FlowMessageImpl(final String chatSessionId, final long roundId) {
        this.chatSessionId = chatSessionId;
        this.roundId = roundId;
        this.context = FlowCacheData.getContext(this.chatSessionId);
    }

    @Override
    public FlowMessage debug(final boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public  FlowMessage step() {
        stepId = IDUtil.longId();
        fromTime = KDDateUtils.now();
        content = "";
        stepFinished = false;
        return this;
    }

    @Override
    public FlowMessage chat() {
        stepId = IDUtil.longId();
        fromTime = KDDateUtils.now();
        content = "";
        stepFinished = true;
        return this;
    }

    @Override
    public FlowMessage push(final String title, final Object content) {
        // Example: push("A", x) followed by push(null, y) moves "A" into lastTitle and sends y
        // under "A". A further push(null, z) keeps lastTitle as "A", because a null title is never
        // copied over.
        if (this.title != null) {
            lastTitle = this.title;
        }
        this.title = title;
        final String updateTitle = title == null ? lastTitle : title;

        Stream<?> stream = null;
        // An AIMessage contributes only its non-thinking stream. Any other non-stream value
        // becomes a one-element stream and is later appended through its toString.
        if (content instanceof AIMessage) {
            stream = ((AIMessage) content).nonThinkStream();
        } else if (content instanceof Stream<?>) {
            stream = (Stream<?>) content;
        } else {
            stream = Stream.of(content);
        }

        // Replaying the earlier text makes each push carry the whole segment. After push("t",
        // "Hello"), push(null, " world") sends "Hello" then " world" and stores "Hello world".
        if (! StringUtil.isEmpty(this.content)) {
            stream = Stream.concat(Stream.of(this.content), stream);
        }
        if (stepFinished) {
            this.content = pushChatMessage(updateTitle, stream);
        } else {
            this.content = pushStepMessage(updateTitle, stream);
        }
        // Restarting the timer here makes a later debug title or log measure from this push, not
        // from step().
        this.fromTime = KDDateUtils.now();
        return this;
    }

    @Override
    public FlowMessage update(final String title, final Object content) {
        // Dropping the accumulated text makes the next push replace the segment's text instead of
        // extending it.
        this.content = "";
        return push(title, content);
    }

    @Override
    public FlowMessage log(final Object input) {
       final String s;
       // A Stream input is consumed here and cannot be read again by the caller.
       if (input instanceof Stream) {
           final StringBuilder sb = new StringBuilder(1024);
           ((Stream<?>) input).forEach(e -> sb.append(e));
           s = sb.toString();
       } else {
           s = String.valueOf(input);
       }
       // The log's output is the segment text from the last push. Its type is the current title,
       // or lastTitle when that is null.
       saveLog(s, content, title == null ? lastTitle : title);
       return this;
    }

    private Object toMessage(final List<Object> contentList) {
        final StringBuilder sb = new StringBuilder(1024);
        for (final Object content : contentList) {
            sb.append(content);
        }
        return sb.toString();
    }
    /**
     * 推送子步骤消息<br>
     */
    private  String pushStepMessage(final String title, final Stream content) {
        // In debug mode the title carries the milliseconds since fromTime. A step pushed 250 ms
        // after the previous push shows as "Load(250ms)".
        final String titleWithTS = debug ? (title + "(" + (KDDateUtils.now().getTime() - fromTime.getTime()) + "ms)") : title;
        final String runIdStr = String.valueOf(roundId);
        final String runStepIdStr = String.valueOf(stepId);
        final RunStepMessage runStepMessage = new RunStepMessage();
        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());

        runStepMessage.setId(chatSessionId);
        runStepMessage.setMessageId(runStepIdStr);
        runStepMessage.setStepType(String.valueOf(ChatMessageTypeEnum.RUNSTEP.getId()));
        runStepMessage.setStepTypeName(titleWithTS);
        runStepMessage.setRunId(runIdStr);
        runStepMessage.setRunStepId(runStepIdStr);
        runStepMessage.setTaskId(runIdStr);
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(true);
        runStepMessage.setId(chatSessionId);
        // False on this path, since push only calls this method while stepFinished is false.
        runStepMessage.setAllStepsFinish(stepFinished);
        runStepMessage.setAnnotations(new ArrayList<>(0));
        runStepMessage.setStepDetailName(titleWithTS);

        final Context context = FlowCacheData.getContext(chatSessionId);
        final StringBuilder chatMessage = new StringBuilder(1024);
        // Each element pushes all the text accumulated so far with status IN_PROGRESS, so every
        // update carries the full step body. The push after the loop marks it COMPLETED, and the
        // full text is then stored as an assistant message.
        content.forEach(e -> {
            chatMessage.append(e);
            runStepMessage.setMessage(chatMessage.toString());
            PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        });
        final String message = chatMessage.toString();

        runStepMessage.setMessage(message);
        runStepMessage.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
        MessageService.insertMessage(chatSessionId, message, null, null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());
        return message;
    }



    private  String pushChatMessage(final String title, final Stream content) {
        final String runIdStr = String.valueOf(roundId);
        final Context context = FlowCacheData.getContext(chatSessionId);
        final ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
        chatMessageDTO.setId(context.getChatSessionId());
        chatMessageDTO.setTaskId(runIdStr);
        chatMessageDTO.setMessageId(runIdStr);
        chatMessageDTO.setType(ChatMessageTypeEnum.ASSISTANT.getId());
        chatMessageDTO.setRunId(runIdStr);
        chatMessageDTO.setRunStepId(String.valueOf(stepId));
        chatMessageDTO.setStream(true);
        chatMessageDTO.setAnnotations(new ArrayList<>(0));
        // The title only seeds the message field; each streamed element overwrites it.
        chatMessageDTO.setMessage(title);

        chatMessageDTO.setRunStatus(RunStepStatusEnum.IN_PROGRESS.getId() );

        final StringBuilder chatMessage = new StringBuilder(1024);
        final AtomicInteger index = new AtomicInteger();
        // Unlike the step path, each push carries only the current element, with index and seqNo
        // counting up from 0. The full text is still accumulated for storage and for the return
        // value.
        content.forEach(e -> {
            final int i = index.getAndIncrement();
            chatMessage.append(e);
            chatMessageDTO.setIndex(i);
            chatMessageDTO.setSeqNo(i);
            chatMessageDTO.setMessage(String.valueOf(e));
            PushMsgService.pushResult(context,  ResultActionType.chat.name(), chatMessageDTO);
        });

        final Message message = MessageService.insertMessage(chatSessionId, chatMessage.toString(), null, null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());

        // Signals the end of the stream for this round, passing the id of the message just stored.
        PushMsgService.pushStreamDown(
                context,
                runIdStr,
                "0",
                "",
                String.valueOf(message.getMessageId()),
                runIdStr //runId
        );
        return chatMessage.toString();
    }

    /**
     * Latency is the milliseconds from fromTime to now; it is 1200 when the last push was 1.2 s
     * earlier.
     */
    public void saveLog(final String stepInput, final String stepOutput, final String stepType) {
        final Date end = KDDateUtils.now();
        final StepLog stepLog = new StepLog();
        final String chatSessionId = context.getChatSessionId();
        final Long userId = context.getUserId();
        stepLog.setChatSessionId(chatSessionId);
        stepLog.setTraceId(this.roundId);
        stepLog.setStepInput(stepInput);
        stepLog.setStepOutput(stepOutput);
        stepLog.setUserId(userId);
        stepLog.setStepType(stepType);
        stepLog.setStepBeginTime(this.fromTime);
        stepLog.setStepFinishTime(end);
        stepLog.setLatency(new BigDecimal(end.getTime() - this.fromTime.getTime()).setScale(0));
        stepLog.setStepInput(stepInput);
        stepLog.setStepFinishTime(new Date());

        final Long flowId = context.getFlowId();
        final IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        long processId = 0;
        // A flow process id is read from the session's app cache only when the flow id is
        // non-zero. A missing cached value gives 0.
        if (flowId != 0) {
            final String pid = appCache.get(TraceUtil.flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
        }
        final String traceId = appCache.get(TraceUtil.flowTraceKey(flowId), String.class);
        stepLog.setGptProcessId(processId);
        // Replaces the round id set earlier when a trace id is cached.
        stepLog.setTraceId(StringUtils.isEmpty(traceId) ? this.roundId : Long.parseLong(traceId));
        final long sessionId = TraceUtil.handleAgentLogSessionId(chatSessionId);
        stepLog.setSessionId(sessionId);
        TraceLogService.saveStepLog(stepLog);
    }
}
