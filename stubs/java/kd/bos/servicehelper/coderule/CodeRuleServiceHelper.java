// Stands in for the platform's code rule service: a form's "codeRule" prefix of the host data
// followed by a running number of that form, e.g. EGL000001.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.HostData;

public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * obj and orgId are ignored here, though platform code rules can also draw segments from them.
     */
    public static CodeRuleInfo getCodeRule(String formId, DynamicObject obj, String orgId) {
        String prefix = HostData.get().getJSONObject("forms").getJSONObject(formId).getString("codeRule");
        return prefix == null ? null : new CodeRuleInfo(prefix);
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject obj) {
        if (codeRule == null) {
            return null;
        }
        int sequence = SEQUENCES.merge(obj.getDataEntityType().getName(), 1, Integer::sum);
        return codeRule.getPrefix() + String.format("%06d", sequence);
    }
}
