// Stands in for the platform's run and run step states.
package kd.ai.gai.core.enuz.agent;

public enum RunStepStatusEnum {
    IN_PROGRESS("in_progress"), COMPLETED("completed");

    private final String id;

    RunStepStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
