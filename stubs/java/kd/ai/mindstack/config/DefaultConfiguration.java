// Stands in for the platform's agent configuration: configured prompts are records of host form
// gai_prompt (number, content).
package kd.ai.mindstack.config;

import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.bos.servicehelper.HostData;

public final class DefaultConfiguration {
    private static final DefaultConfiguration INSTANCE = new DefaultConfiguration();

    public interface PromptProvider {
        /** The prompt with this number, null when none is configured. */
        Prompt get(String number);
    }

    public static DefaultConfiguration get() {
        return INSTANCE;
    }

    public PromptProvider promptProvider() {
        return number -> {
            JSONObject form = HostData.get().getJSONObject("forms").getJSONObject("gai_prompt");
            if (form != null) {
                for (JSONObject record : form.getJSONArray("records").toJavaList(JSONObject.class)) {
                    if (number.equals(record.getString("number"))) {
                        return new Prompt(record.getString("content"));
                    }
                }
            }
            return null;
        };
    }
}
