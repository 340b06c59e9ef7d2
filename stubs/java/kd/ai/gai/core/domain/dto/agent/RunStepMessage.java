// Stands in for the platform's run step message pushed to the chat window.
package kd.ai.gai.core.domain.dto.agent;

public class RunStepMessage extends ChatMessageDTO {
    private String stepStatus;
    private String stepType;
    private String stepTypeName;
    private String stepDetailName;
    private Boolean allStepsFinish;

    public void setStepStatus(String stepStatus) { this.stepStatus = stepStatus; }
    public void setStepType(String stepType) { this.stepType = stepType; }
    public void setStepTypeName(String stepTypeName) { this.stepTypeName = stepTypeName; }
    public void setStepDetailName(String stepDetailName) { this.stepDetailName = stepDetailName; }
    public void setAllStepsFinish(Boolean allStepsFinish) { this.allStepsFinish = allStepsFinish; }
}
