/*
 * Three static checks that a script repository query can run before reading data: entity access,
 * readable fields, and a row-level data filter, each for the user of the current request. The
 * entity and field checks return normally when access is allowed and throw SecurityException
 * otherwise. Any other failure from the permission or metadata services is also turned into a
 * SecurityException, so an error denies access. An entity unknown to the metadata service skips
 * all three checks: nothing is thrown, and the filter is null.
 */
package kd.ai.ergraph.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * ScriptRepository 查询时的权限检查工具类。
 * 使用 PermissionServiceHelper + RequestContext.get().getCurrUserId() 做运行时权限校验。
 *
 * 三层校验：
 * 1. 实体权限 — 用户是否有查询该实体的权限
 * 2. 字段权限 — 用户是否有读取指定字段的权限
 * 3. 数据权限 — 行级过滤条件（可空）
 */
final class ScriptPermissionChecker {

    private static final Log logger = LogFactory.getLog(ScriptPermissionChecker.class);

    private ScriptPermissionChecker() {
    }

    // === 第一层：实体权限 ===

    /**
     * 检查当前用户是否有查询指定实体的权限。
     * 使用 PermissionServiceHelper.getUsableEntitiesInfo 获取可用实体并比对。
     *
     * @throws SecurityException 用户无权访问实体时
     */
    static void checkEntityPermission(String entityName) {
        try {
            long userId = RequestContext.get().getCurrUserId();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            // Entities without ORM metadata return without any entity check.
            if (met == null) {
                return;
            }
            String usableEntitiesJson = PermissionServiceHelper.getUsableEntitiesInfo(userId);
            // A null or empty answer means the user has no usable entities, so every entity is
            // denied.
            if (usableEntitiesJson == null || usableEntitiesJson.isEmpty()) {
                logger.warn("ScriptPermissionChecker.checkEntityPermission: BLOCKED userId={} entity={} (no usable entities)", userId, entityName);
                throw new SecurityException("No permission to query entity: " + entityName);
            }
            // 解析返回的云-应用-实体树结构，提取所有允许的实体编号
            Set<String> allowedEntityNumbers = new HashSet<>();
            // The answer is a JSON tree of clouds, each with app children, each with form
            // children, and only the forms' id values are collected. For example,
            // [{children:[{children:[{id:'x'}]}]}] yields {x}.
            JSONArray clouds = JSON.parseArray(usableEntitiesJson);
            if (clouds != null) {
                for (int i = 0; i < clouds.size(); i++) {
                    JSONArray apps = clouds.getJSONObject(i).getJSONArray("children");
                    if (apps != null) {
                        for (int j = 0; j < apps.size(); j++) {
                            JSONArray forms = apps.getJSONObject(j).getJSONArray("children");
                            if (forms != null) {
                                for (int k = 0; k < forms.size(); k++) {
                                    String formId = forms.getJSONObject(k).getString("id");
                                    if (formId != null && !formId.isEmpty()) {
                                        allowedEntityNumbers.add(formId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Matching is an exact, case-sensitive set lookup of entityName as given.
            if (!allowedEntityNumbers.contains(entityName)) {
                logger.warn("ScriptPermissionChecker.checkEntityPermission: BLOCKED userId={} entity={}", userId, entityName);
                throw new SecurityException("No permission to query entity: " + entityName);
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            // 权限服务异常时拒绝查询
            logger.warn("ScriptPermissionChecker.checkEntityPermission: failed for entity=" + entityName, e);
            throw new SecurityException("No permission to query entity: " + entityName, e);
        }
    }

    // === 第二层：字段权限 ===

    /**
     * 检查字段读权限，无权限时抛异常阻断。
     */
    static void checkFieldPermission(String entityName, String properties) {
        // Null or blank properties mean no field list was given, so nothing is checked.
        if (properties == null || properties.trim().isEmpty()) {
            return;
        }
        // Trims, then splits on commas with any surrounding whitespace; for example, " id ,
        // name,number " gives [id, name, number].
        String[] fieldArray = properties.trim().split("\\s*,\\s*");
        checkFieldPermission(entityName, fieldArray);
    }

    static void checkFieldPermission(String entityName, Object[] fieldParams) {
        // A null or empty field array checks nothing.
        if (fieldParams == null || fieldParams.length == 0) {
            return;
        }
        try {
            long userId = RequestContext.get().getCurrUserId();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            // Unknown entities are logged and skipped, not denied.
            if (met == null) {
                logger.info("ScriptPermissionChecker.checkFieldPermission: entity={} not found in ORM, skip", entityName);
                return;
            }
            // The entity's app number is resolved to an app id, which scopes the field-rule
            // lookup.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
            FieldControlRules fieldControlRules = PermissionServiceHelper.getFieldControlRules(
                    userId, appId, entityName);
            // Missing rules or an empty rule list mean there are no field restrictions.
            if (fieldControlRules == null) {
                return;
            }
            List<FieldControlRuleDto> ruleDtos = fieldControlRules.getFieldControlRuleDtos();
            if (ruleDtos == null || ruleDtos.isEmpty()) {
                return;
            }
            // 收集所有 canNotReadFields
            Set<String> canNotRead = ruleDtos.stream()
                    .map(FieldControlRuleDto::getFieldControlRule)
                    .filter(rule -> rule != null
                            && rule.getCanNotReadFields() != null
                            && !rule.getCanNotReadFields().isEmpty())
                    .flatMap(rule -> rule.getCanNotReadFields().stream())
                    .collect(Collectors.toSet());
            // Every rule's unreadable fields are merged into one set. Each requested field is
            // compared by its String.valueOf form, and all matches are reported together in a
            // single exception.
            if (canNotRead.isEmpty()) {
                return;
            }
            List<String> forbidden = Arrays.stream(fieldParams)
                    .map(String::valueOf)
                    .filter(canNotRead::contains)
                    .collect(Collectors.toList());
            if (!forbidden.isEmpty()) {
                logger.warn("ScriptPermissionChecker.checkFieldPermission: BLOCKED userId={} entity={} forbiddenFields={}", userId, entityName, forbidden);
                throw new SecurityException("No permission to read fields: " + forbidden + " on entity: " + entityName);
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("ScriptPermissionChecker.checkFieldPermission: failed for entity=" + entityName, e);
            throw new SecurityException("No permission to read fields on entity: " + entityName, e);
        }
    }

    /**
     * 获取当前用户对指定实体的数据权限过滤条件（行级过滤）。
     * 使用 PermissionServiceHelper.getDataPermission 获取 QFilter，
     * 可直接追加到查询的 QFilter[] filters 中。
     *
     * @param entityName 实体名称
     * @return 数据权限过滤条件，若无数据权限则返回 null
     * @throws SecurityException 获取数据权限失败时
     */
    static QFilter getDataPermissionFilter(String entityName) {
        try {
            long userId = RequestContext.get().getCurrUserId();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            // Returns null, as in the no-restriction case, when the entity has no metadata.
            if (met == null) {
                return null;
            }
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
            // A null result means no row restriction applies for this user and entity.
            QFilter filter = PermissionServiceHelper.getDataPermission(userId, appId, entityName);
            if (filter != null) {
                logger.debug("ScriptPermissionChecker.getDataPermissionFilter: data permission applied userId={} entity={} filter={}", userId, entityName, filter);
            }
            return filter;
        } catch (Exception e) {
            logger.warn("ScriptPermissionChecker.getDataPermissionFilter: failed for entity=" + entityName, e);
            throw new SecurityException("No permission to query entity: " + entityName, e);
        }
    }

}
