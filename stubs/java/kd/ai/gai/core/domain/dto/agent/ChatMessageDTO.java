// Stands in for the platform's chat message pushed to the chat window.
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

public class ChatMessageDTO {
    private String id;
    private String taskId;
    private String messageId;
    private Integer type;
    private String runId;
    private String runStepId;
    private Boolean stream;
    private List<BaseAnnotation> annotations;
    private String message;
    private String runStatus;
    private Integer index;
    private Integer seqNo;

    public void setId(String id) { this.id = id; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public void setType(Integer type) { this.type = type; }
    public void setRunId(String runId) { this.runId = runId; }
    public void setRunStepId(String runStepId) { this.runStepId = runStepId; }
    public void setStream(Boolean stream) { this.stream = stream; }
    public void setAnnotations(List<BaseAnnotation> annotations) { this.annotations = annotations; }
    public void setMessage(String message) { this.message = message; }
    public void setRunStatus(String runStatus) { this.runStatus = runStatus; }
    public void setIndex(Integer index) { this.index = index; }
    public void setSeqNo(Integer seqNo) { this.seqNo = seqNo; }
}
