// Stands in for the platform's stored chat message.
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

public class Message {
    private long sessionId;
    private Long messageId;
    private int type;
    private String content;
    private String thinkContent;
    private String contentTag;
    private Long runId;
    private Long runStepId;
    private Date createTime;

    public void setSessionId(long sessionId) { this.sessionId = sessionId; }
    public Long getMessageId() { return messageId; }
    public void setMessageId(Long messageId) { this.messageId = messageId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setContent(String content) { this.content = content; }
    public void setThinkContent(String thinkContent) { this.thinkContent = thinkContent; }
    public void setContentTag(String contentTag) { this.contentTag = contentTag; }
    public Long getRunId() { return runId; }
    public void setRunId(Long runId) { this.runId = runId; }
    public void setRunStepId(Long runStepId) { this.runStepId = runStepId; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
