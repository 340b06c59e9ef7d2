// Stands in for the platform's trace step log record.
package kd.ai.gai.core.trace.entity;

import java.math.BigDecimal;
import java.util.Date;

public class StepLog {
    private String chatSessionId;
    private Long traceId;
    private String stepInput;
    private String stepOutput;
    private Long userId;
    private String stepType;
    private Date stepBeginTime;
    private Date stepFinishTime;
    private BigDecimal latency;
    private long gptProcessId;
    private long sessionId;

    public void setChatSessionId(String chatSessionId) { this.chatSessionId = chatSessionId; }
    public Long getTraceId() { return traceId; }
    public void setTraceId(Long traceId) { this.traceId = traceId; }
    public void setStepInput(String stepInput) { this.stepInput = stepInput; }
    public void setStepOutput(String stepOutput) { this.stepOutput = stepOutput; }
    public void setUserId(Long userId) { this.userId = userId; }
    public void setStepType(String stepType) { this.stepType = stepType; }
    public void setStepBeginTime(Date stepBeginTime) { this.stepBeginTime = stepBeginTime; }
    public void setStepFinishTime(Date stepFinishTime) { this.stepFinishTime = stepFinishTime; }
    public void setLatency(BigDecimal latency) { this.latency = latency; }
    public void setGptProcessId(long gptProcessId) { this.gptProcessId = gptProcessId; }
    public long getSessionId() { return sessionId; }
    public void setSessionId(long sessionId) { this.sessionId = sessionId; }
}
