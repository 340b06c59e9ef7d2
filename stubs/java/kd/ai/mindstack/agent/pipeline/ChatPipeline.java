// Stands in for the platform's chat pipeline: a hook that sees (and may change) each LLM request.
package kd.ai.mindstack.agent.pipeline;

import java.util.Map;

public interface ChatPipeline {

    default Map<String, Object> onRequest(Map<String, Object> requestBody, ChatPipelineRequestContext context) {
        return requestBody;
    }
}
