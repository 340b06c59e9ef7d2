/*
 * Gives scripts a Prompt, either by number from the configured prompt provider or from an inline
 * template, with its variables already set, ready for render().
 */
package kd.ai.ergraph.script;

import java.util.Map;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.config.DefaultConfiguration;

/**
 * 脚本中使用的 Prompt 对象：取配置的提示词或由模板创建提示词，并设置变量
 */
public final class ScriptPrompt {

    private ScriptPrompt() {
    }

    /**
     * 配置的提示词，如：Prompt.get('my_prompt', {name: 'x'}).render()
     *
     * @param number 提示词编码
     * @param vars   变量
     */
    public static Prompt get(String number, Map<String, Object> vars) {
        // An unknown number fails here with IllegalArgumentException, so the script never gets a
        // null prompt.
        Prompt prompt = DefaultConfiguration.get().promptProvider().get(number);
        if (prompt == null) {
            throw new IllegalArgumentException("prompt not found: " + number);
        }
        return params(prompt, vars);
    }

    /**
     * 模板提示词，如：Prompt.of('你好，{{name}}', {name: 'x'}).render()
     */
    public static Prompt of(String template, Map<String, Object> vars) {
        return params(new Prompt(template), vars);
    }

    private static Prompt params(Prompt prompt, Map<String, Object> vars) {
        if (vars != null) {
            // Each value goes through NashornScriptEngine.unwrapJSObject before it is set. A null
            // vars map sets nothing and returns the prompt as it is.
            vars.forEach((key, value) -> prompt.param(key, NashornScriptEngine.unwrapJSObject(value)));
        }
        return prompt;
    }
}
