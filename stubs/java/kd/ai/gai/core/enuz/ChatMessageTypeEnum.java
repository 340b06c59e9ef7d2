// Stands in for the platform's chat message types.
package kd.ai.gai.core.enuz;

public enum ChatMessageTypeEnum {
    USER(0), ASSISTANT(1), RUNSTEP(2);

    private final int id;

    ChatMessageTypeEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
