// Stands in for the platform's context handed to chat pipelines with each request.
package kd.ai.mindstack.agent.pipeline;

public class ChatPipelineRequestContext {
}
