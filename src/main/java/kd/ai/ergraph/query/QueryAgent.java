package kd.ai.ergraph.query;

import java.util.Map;

import kd.ai.mindstack.agent.spec.annotation.Agent;

/**
 * 多跳问数Agent
 */
public interface QueryAgent {

    /**
     * 答复用户提问
     *
     * @param userInput     用户输入
     * @param chatSession   会话id
     * @param contextParams 上下文参数
     * @return 带脚本的智能回复
     */
    @Agent
    QueryResult query(String userInput, String chatSession, Map<String, String> contextParams);

}
