// Stands in for the platform's parameter config: records of host form gai_n2a_param_config, read on each call.
package kd.ai.gai.core.service.config;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.HostData;

import org.apache.commons.lang3.StringUtils;

public final class GaiParamConfigService {

    /** value_tag wins over value when non-empty; null when no record has this name. */
    public static String getConfigValue(String key) {
        JSONObject form = HostData.get().getJSONObject("forms").getJSONObject("gai_n2a_param_config");
        if (form != null) {
            for (JSONObject record : form.getJSONArray("records").toJavaList(JSONObject.class)) {
                if (key.equals(record.getString("name"))) {
                    String valueTag = record.getString("value_tag");
                    return StringUtils.isNotEmpty(valueTag) ? valueTag : record.getString("value");
                }
            }
        }
        return null;
    }

    public static String getConfigValue(String key, String defaultValue) {
        String value = getConfigValue(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }
}
