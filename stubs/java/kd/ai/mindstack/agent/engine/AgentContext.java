// Stands in for the platform's agent context: the memory of a built agent.
package kd.ai.mindstack.agent.engine;

import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.Memory;

public final class AgentContext {
    private final Memory memory;

    private AgentContext(Memory memory) {
        this.memory = memory;
    }

    public static AgentContext ofAgent(LLM llm) {
        return new AgentContext(llm.getMemory());
    }

    public Memory getMemory() {
        return memory;
    }
}
