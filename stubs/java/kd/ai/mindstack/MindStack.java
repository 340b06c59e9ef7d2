// Stands in for the platform's agent framework entry: builders of LLM agents.
package kd.ai.mindstack;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;

public final class MindStack {

    public static AgentBuilder<LLM> llmBuilder() {
        return new AgentBuilder<>();
    }
}
