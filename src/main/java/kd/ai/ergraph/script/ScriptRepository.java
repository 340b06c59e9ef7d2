/*
 * Lets scripts query business data through QueryServiceHelper, adding entity, field and data
 * permission checks unless the parameter ergraph.permissionEnabled turns them off. The caller's
 * filters are copied into a new list, so the data permission filter can be appended without
 * changing the passed array.
 */
package kd.ai.ergraph.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.ergraph.utils.StringUtil;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 脚本中使用的 Repository 对象：查询业务数据，开启权限时做实体、字段和数据权限校验
 */
public final class ScriptRepository {

    private ScriptRepository() {
    }

    /**
     * 查询业务数据，如：Repository.query('bd_material', 'id,number,name', new QFilter('number', '=', 'A01'))
     *
     * @param formId  实体编码
     * @param fields  字段，逗号分隔
     * @param filters 过滤条件
     */
    public static DynamicObjectCollection query(String formId, String fields, QFilter... filters) {
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        String permissionEnabled = GaiParamConfigService.getConfigValue("ergraph.permissionEnabled");
        // A missing or empty parameter counts as enabled. Any other value that is not "true" (case
        // ignored) turns the checks off, so both "false" and "off" skip them.
        if (StringUtil.isEmpty(permissionEnabled) || Boolean.parseBoolean(permissionEnabled)) {
            ScriptPermissionChecker.checkEntityPermission(formId);
            ScriptPermissionChecker.checkFieldPermission(formId, fields);
            QFilter dataFilter = ScriptPermissionChecker.getDataPermissionFilter(formId);
            if (dataFilter != null) {
                list.add(dataFilter);
            }
        }
        return QueryServiceHelper.query(formId, fields, list.toArray(new QFilter[0]));
    }
}
