// Stands in for the platform's message node content: text elements pushed to the chat window.
package kd.ai.gai.core.engine.message;

import java.util.List;

public class MsgNodeMessage {
    private List<MessageElement> elementList;
    private boolean replaceLastMessage;

    public void setElementList(List<MessageElement> elementList) { this.elementList = elementList; }
    public boolean isReplaceLastMessage() { return replaceLastMessage; }
    public void setReplaceLastMessage(boolean replaceLastMessage) { this.replaceLastMessage = replaceLastMessage; }

    public static class MessageElement {
        private String type;
        private String value;

        public void setType(String type) { this.type = type; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
