// Stands in for the platform's graphize log execute states (keys stored in the log form).
package kd.ai.gai.core.enuz.ergraph;

public enum ExecuteStatusEnum {
    INIT("0"), EXECUTING("1"), COMPLETED("2"), FAILED("3");

    private final String key;

    ExecuteStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
