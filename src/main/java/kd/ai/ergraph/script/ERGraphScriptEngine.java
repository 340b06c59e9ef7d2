/*
 * Factory entry point for the graph's JavaScript engine: both create methods build the
 * Nashorn-backed implementation, and toJavaObject hands result conversion to it.
 */
package kd.ai.ergraph.script;

import java.util.Map;

import kd.ai.ergraph.ERGraph;

/**
 * ERGraph 脚本引擎
 * 提供一个统一的、安全的方式来执行 JavaScript，并能与后台服务无缝集成。
 */
public interface ERGraphScriptEngine {
    static ERGraphScriptEngine create(ERGraph g) {
        return new ERGraphScriptEngineImpl(g);
    }

    static ERGraphScriptEngine create(ERGraph g, String chatSessionId, Map<String, Object> context) {
        return new ERGraphScriptEngineImpl(g, chatSessionId, context);
    }

    /**
     * 执行脚本
     *
     * @return 返回变量x的值
     * @var g api
     * @var context 上下文
     */
    Object execute(String script);

    /**
     * 将JS对象转为java对象
     */
    static Object toJavaObject(Object obj) {
        // Script arrays become lists and script objects become ordered maps, recursively; any
        // other value comes back unchanged.
        return ERGraphScriptEngineImpl.unwrapJSObject(obj);
    }
}
