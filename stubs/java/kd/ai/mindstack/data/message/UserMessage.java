// Stands in for the platform's user message.
package kd.ai.mindstack.data.message;

public class UserMessage extends Message {

    public UserMessage(String text) {
        super(text);
    }

    @Override
    public String getType() {
        return "user";
    }
}
