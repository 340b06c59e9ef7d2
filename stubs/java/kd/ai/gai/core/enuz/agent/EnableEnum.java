// Stands in for the platform's enable flag of stored messages.
package kd.ai.gai.core.enuz.agent;

public enum EnableEnum {
    YES
}
