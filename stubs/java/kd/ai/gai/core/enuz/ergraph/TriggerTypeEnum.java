// Stands in for the platform's graphize trigger types (keys stored in the log form).
package kd.ai.gai.core.enuz.ergraph;

public enum TriggerTypeEnum {
    MANUAL("0");

    private final String key;

    TriggerTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
