// Stands in for the platform's push action names of the chat window.
package kd.ai.gai.core.enuz;

public enum ResultActionType {
    chat, runStepChat
}
