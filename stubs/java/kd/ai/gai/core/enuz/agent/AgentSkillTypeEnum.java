// Stands in for the platform's agent skill types.
package kd.ai.gai.core.enuz.agent;

public enum AgentSkillTypeEnum {
    TOOL("tool");

    private final String id;

    AgentSkillTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
