// Stands in for the platform's monitor answer to a saved step log: the trace and log session ids.
package kd.ai.gai.core.trace.entity;

public class StepLogResult {
    private final Long traceId;
    private final long sessionId;

    public StepLogResult(Long traceId, long sessionId) {
        this.traceId = traceId;
        this.sessionId = sessionId;
    }

    public Long getTraceId() { return traceId; }
    public long getSessionId() { return sessionId; }
}
