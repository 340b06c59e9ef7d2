// Stands in for the platform's chat message of an agent conversation.
package kd.ai.mindstack.data.message;

public abstract class Message {
    private final String text;

    protected Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public abstract String getType();
}
