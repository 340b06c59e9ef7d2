// Stands in for the platform's run record (one answer round of a chat session).
package kd.ai.gai.core.domain.dto.agent;

public class Run {
    private Long runId;
    private String runStatus;

    public Long getRunId() { return runId; }
    public void setRunId(Long runId) { this.runId = runId; }
    public void setRunStatus(String runStatus) { this.runStatus = runStatus; }
}
