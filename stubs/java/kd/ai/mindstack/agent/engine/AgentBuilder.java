// Stands in for the platform's agent builder: model, memory and request pipelines of an LLM agent.
package kd.ai.mindstack.agent.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.provider.memory.MemoryProvider;

public class AgentBuilder<T> {
    private String model;
    private long memoryId;
    private UnaryOperator<List<Message>> memoryWindow;
    private MemoryProvider memoryProvider;
    private final List<ChatPipeline> pipelines = new ArrayList<>();

    public AgentBuilder<T> model(String model) {
        this.model = model;
        return this;
    }

    public AgentBuilder<T> memoryId(long memoryId) {
        this.memoryId = memoryId;
        return this;
    }

    public AgentBuilder<T> memoryWindow(UnaryOperator<List<Message>> memoryWindow) {
        this.memoryWindow = memoryWindow;
        return this;
    }

    public AgentBuilder<T> memoryProvider(MemoryProvider memoryProvider) {
        this.memoryProvider = memoryProvider;
        return this;
    }

    public AgentBuilder<T> pipelines(ChatPipeline... pipelines) {
        this.pipelines.addAll(Arrays.asList(pipelines));
        return this;
    }

    @SuppressWarnings("unchecked")
    public T build() {
        return (T) new LLM(model, new Memory(memoryId, memoryProvider), memoryWindow, pipelines);
    }
}
