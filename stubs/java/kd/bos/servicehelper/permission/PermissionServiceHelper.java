// Stands in for the platform's permission service: a user's permissions from "permissions" of the
// host data (layout in HostRecords); a user without an entry there has none.
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.HostData;

public final class PermissionServiceHelper {
    private static Object get(long userId, String key) {
        JSONObject permissions = HostData.get().getJSONObject("permissions");
        JSONObject user = permissions == null ? null : permissions.getJSONObject(String.valueOf(userId));
        return user == null ? null : user.get(key);
    }

    /**
     * The forms the user may use, as a JSON tree: clouds, their apps, the apps' forms ("id").
     */
    public static String getUsableEntitiesInfo(long userId) {
        JSONArray clouds = (JSONArray) get(userId, "usableEntities");
        return clouds == null ? null : JSON.toJSONString(clouds);
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        JSONObject rules = (JSONObject) get(userId, "fieldRules");
        JSONArray fields = rules == null ? null : rules.getJSONArray(entityNum);
        if (fields == null) {
            return null;
        }
        FieldControlRule rule = new FieldControlRule(new HashSet<>(fields.toJavaList(String.class)));
        return new FieldControlRules(Collections.singletonList(new FieldControlRuleDto(rule)));
    }

    /**
     * The user's data rule on the form as a filter, or null when the user may see every record.
     */
    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        JSONObject rules = (JSONObject) get(userId, "dataRules");
        JSONObject rule = rules == null ? null : rules.getJSONObject(entityNum);
        return rule == null ? null : new QFilter(rule.getString("field"), rule.getString("op"), rule.get("value"));
    }
}
