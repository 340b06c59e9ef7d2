// Stands in for the platform's system message.
package kd.ai.mindstack.data.message;

public class SystemMessage extends Message {

    public SystemMessage(String text) {
        super(text);
    }

    @Override
    public String getType() {
        return "system";
    }
}
