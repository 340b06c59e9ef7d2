// Stands in for the platform's LLM reply. A leading <think>...</think> block is the think text, the
// rest the answer. The reply arrives whole, so its stream has one part.
package kd.ai.mindstack.data.message;

import java.util.stream.Stream;

public class AIMessage extends Message {
    private static final String THINK = "<think>";
    private static final String THINK_END = "</think>";

    private AIMessage(String text) {
        super(text);
    }

    public static AIMessage fromText(String text) {
        return new AIMessage(text);
    }

    @Override
    public String getType() {
        return "ai";
    }

    public String getThinkText() {
        int end = thinkEnd();
        return end == -1 ? null : getText().substring(getText().indexOf(THINK) + THINK.length(), end).strip();
    }

    public String getNonThinkText() {
        int end = thinkEnd();
        return end == -1 ? getText() : getText().substring(end + THINK_END.length()).strip();
    }

    public Stream<String> stream() {
        return Stream.of(getText());
    }

    public Stream<String> nonThinkStream() {
        return Stream.of(getNonThinkText());
    }

    private int thinkEnd() {
        return getText().stripLeading().startsWith(THINK) ? getText().indexOf(THINK_END) : -1;
    }
}
