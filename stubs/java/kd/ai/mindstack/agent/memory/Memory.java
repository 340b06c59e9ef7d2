// Stands in for the platform's agent memory: the working messages of an agent, loaded from and saved
// to its memory store under the agent's memory id.
package kd.ai.mindstack.agent.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.provider.memory.MemoryProvider;

public class Memory {
    private final long memoryId;
    private final MemoryProvider provider;
    private List<Message> messages = new ArrayList<>();

    public Memory(long memoryId, MemoryProvider provider) {
        this.memoryId = memoryId;
        this.provider = provider;
    }

    public void loadSnapshot() {
        messages = new ArrayList<>(provider.load(memoryId));
    }

    public void saveSnapshot() {
        provider.save(memoryId, messages);
    }

    public void setSnapshot(List<Message> messages) {
        this.messages = new ArrayList<>(messages);
    }

    public List<Message> getWindow(UnaryOperator<List<Message>> selector) {
        return selector.apply(messages);
    }

    public void add(Message... messages) {
        this.messages.addAll(Arrays.asList(messages));
    }

    public void clear() {
        messages.clear();
    }
}
