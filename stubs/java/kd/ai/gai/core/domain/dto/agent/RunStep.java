// Stands in for the platform's run step record.
package kd.ai.gai.core.domain.dto.agent;

public class RunStep {
    private Long runId;
    private Long runStepId;
    private String type;
    private Long messageId;
    private String agentSkillType;
    private String stepStatus;

    public void setRunId(Long runId) { this.runId = runId; }
    public void setRunStepId(Long runStepId) { this.runStepId = runStepId; }
    public void setType(String type) { this.type = type; }
    public void setMessageId(Long messageId) { this.messageId = messageId; }
    public void setAgentSkillType(String agentSkillType) { this.agentSkillType = agentSkillType; }
    public void setStepStatus(String stepStatus) { this.stepStatus = stepStatus; }
}
