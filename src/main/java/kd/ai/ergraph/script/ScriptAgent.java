/*
 * Wraps a MindStack LLM agent for use from scripts. The constructor reads the model from the
 * supplied map, ties the memory id to the running script's chat session, keeps the last ten turns
 * from a Redis-backed memory store and logs every request body. chat sends text or a Prompt
 * straight to the model, and getMemory exposes the memory of the agent context built around it.
 */
package kd.ai.ergraph.script;

import java.util.Map;
import java.util.function.Consumer;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.memory.store.RedisMemoryStore;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 脚本中使用的 Agent 对象
 */
public class ScriptAgent {

    private static final Log logger = LogFactory.getLog(ScriptAgent.class);

    private final LLM llm;

    private final AgentContext context;

    public ScriptAgent(Map<String, Object> map) {
        this(map, null);
    }

    public ScriptAgent(Map<String, Object> map, Consumer<AgentBuilder<LLM>> builderConsumer) {
        // Must be constructed while an ERGraphScriptEngineImpl is executing on this thread;
        // otherwise get() returns null and this line throws NullPointerException. The session id's
        // hashCode becomes the memory id, so agents built in one session get the same memory id.
        String sessionId = ERGraphScriptEngineImpl.get().getChatSessionId();
        AgentBuilder<LLM> builder = MindStack.llmBuilder()
                // 模型
                .model((String) map.get("model"))
                // 记忆id
                .memoryId(sessionId.hashCode())
                // 记忆
                .memoryProvider(MemoryProvider.provider(RedisMemoryStore.INSTANCE))
                // 固定检索10轮
                .memoryWindow(MessageSelectors.recentTurns(10))
                // 添加插件
                .pipelines(new ChatPipeline[] {
                        // 记录请求日志
                        new ChatPipeline() {
                            @Override
                            public Map<String, Object> onRequest(Map<String, Object> requestBody,
                                    ChatPipelineRequestContext context) {
                                logger.info("[Script-Agent-Request]: \n" + requestBody);
                                return ChatPipeline.super.onRequest(requestBody, context);
                            }
                        }
                });
        // The optional consumer runs after the defaults are set and before build, so its settings
        // are applied last.
        if (builderConsumer != null) {
            builderConsumer.accept(builder);
        }
        this.llm = builder.build();
        this.context = AgentContext.ofAgent(this.llm);
    }

    public AIMessage chat(String message) {
        // 输出结果
        return this.llm.generate(message);
    }

    public AIMessage chat(Prompt prompt) {
        return this.llm.generate(prompt);
    }

    public Memory getMemory() {
        return context.getMemory();
    }

}
