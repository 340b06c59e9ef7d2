/*
 * Enforces the current user's permissions on graph queries at three levels: whether an entity may
 * be queried at all, whether the requested fields may be read, and which rows may come back. The
 * two check methods deny by throwing SecurityException, and they turn any other failure into a
 * denial too. Row filtering works on SQL text. appendPermissionFilter finds the vertex table in
 * the statement, genPermissionSql asks allowIds for the ids the user may see on the main entity,
 * and the resulting IN condition, wrapped in a join subquery for entry entities, is spliced into
 * the statement.
 */
package kd.ai.ergraph.structure.traversal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Meta;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.store.GraphStore;
import kd.ai.ergraph.utils.SQLUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限过滤器
 */
final class PermissionFilter {

    private static final Log logger = LogFactory.getLog(PermissionFilter.class);

    private final Schema schema;
    /**
     * Read only for its TABLE_VERTEX name, which marks where the vertex table appears in the SQL
     * being filtered.
     */
    private final GraphStore store;

    PermissionFilter(Schema schema, GraphStore store) {
        this.schema = schema;
        this.store = store;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 实体级权限校验
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * 校验当前用户是否有权查询指定实体。
     * <p>
     * 通过 {@code PermissionServiceHelper.getUsableEntitiesInfo} 拉取当前用户的有效实体列表，
     * 若 entityName 不在列表中则抛出 {@link SecurityException}。
     *
     * @param entityName 实体标识
     * @throws SecurityException 若无权限
     */
    public void checkEntityPermission(String entityName) {
        try {
            long userId = RequestContext.get().getCurrUserId();

            // 先确认实体存在于 ORM，若不存在则跳过
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            // Entities that the ORM metadata does not know return here with no permission check at
            // all.
            if (met == null) {
                return;
            }

            // 返回树结构：[{children:[{children:[{id:实体number}]}]}]
            String usableEntitiesJson = PermissionServiceHelper.getUsableEntitiesInfo(userId);
            // A null or empty answer means there are no usable entities, so the query is denied
            // outright.
            if (usableEntitiesJson == null || usableEntitiesJson.isEmpty()) {
                throw new SecurityException("No permission to query entity: " + entityName);
            }

            // 逐层提取第三层的实体 id，放入 Set 做 contains
            Set<String> allowedEntityNumbers = new HashSet<>();
            // Walks the three-level tree of cloud, app and form, and takes ids from the third
            // level only. Levels with no children array are skipped and blank ids are ignored, so
            // [{children:[{children:[{id:"a"},{id:""}]}]}] yields {"a"}.
            JSONArray clouds = JSON.parseArray(usableEntitiesJson);
            if (clouds != null) {
                for (int i = 0; i < clouds.size(); i++) {
                    JSONArray apps = clouds.getJSONObject(i).getJSONArray("children");
                    if (apps == null) {
                        continue;
                    }
                    for (int j = 0; j < apps.size(); j++) {
                        JSONArray forms = apps.getJSONObject(j).getJSONArray("children");
                        if (forms == null) {
                            continue;
                        }
                        for (int k = 0; k < forms.size(); k++) {
                            String formId = forms.getJSONObject(k).getString("id");
                            if (formId != null && !formId.isEmpty()) {
                                allowedEntityNumbers.add(formId);
                            }
                        }
                    }
                }
            }

            // The entity name must equal a collected id exactly, including case.
            if (!allowedEntityNumbers.contains(entityName)) {
                throw new SecurityException("No permission to query entity: " + entityName);
            }

        } catch (SecurityException e) {
            // Rethrown unchanged so that the catch-all below does not wrap a denial a second time.
            throw e;
        } catch (Exception e) {
            // 权限服务异常时拒绝查询
            logger.warn("PermissionFilter.checkEntityPermission: failed for entity=" + entityName, e);
            // Any other failure, such as a metadata or JSON parse error, is logged and becomes a
            // denial that keeps the original cause.
            throw new SecurityException("No permission to query entity: " + entityName, e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 字段级权限校验
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * 校验当前用户对指定实体的字段是否有读取权限。
     * <p>
     * 通过 {@code PermissionServiceHelper.getFieldControlRules} 获取字段控制规则，
     * 调用 {@link FieldControlRules#getFieldControlRuleDtos()} 遍历所有字段控制 DTO，
     * 出现在 {@link FieldControlRule#getCanNotReadFields()} 中的字段无权读取，
     * 若 fieldParams 中有任何字段命中则抛出 {@link SecurityException}。
     *
     * @param entityName  目标实体标识
     * @param fieldParams 待查询字段名列表
     * @throws SecurityException 若存在无权读取字段
     */
    public void checkFieldPermission(String entityName, Object[] fieldParams) {
        try {
            long userId = RequestContext.get().getCurrUserId();

            // entityName 即 ORM 实体 Number，从 ORM 获取 AppId 用于权限校验
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            // As in checkEntityPermission, an entity unknown to the ORM skips the field check.
            if (met == null) {
                logger.info("PermissionFilter.checkFieldPermission: entity={} not found in ORM, skip", entityName);
                return;
            }
            // MainEntityType.getAppId() 返回应用 Number，转换为 App Id
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
            FieldControlRules fieldControlRules = PermissionServiceHelper.getFieldControlRules(userId, appId, entityName);
            // A null rule set means nothing is restricted, so the check passes.
            if (fieldControlRules == null) {
                logger.info("PermissionFilter.checkFieldPermission: no field control rules for userId={} appId={} entity={}",
                        new Object[]{userId, appId, entityName});
                return;
            }

            List<FieldControlRuleDto> ruleDtos = fieldControlRules.getFieldControlRuleDtos();
            if (ruleDtos == null || ruleDtos.isEmpty()) {
                return;
            }

            // 收集所有 canNotReadFields 字段
            Set<String> canNotRead = ruleDtos.stream()
                    .map(FieldControlRuleDto::getFieldControlRule)
                    .filter(rule -> rule != null && rule.getCanNotReadFields() != null
                            && !rule.getCanNotReadFields().isEmpty())
                    .flatMap(rule -> rule.getCanNotReadFields().stream())
                    .collect(Collectors.toSet());

            // The set merges unreadable fields from every DTO and drops rules whose list is null
            // or empty. It is logged at info level on every call.
            logger.info("PermissionFilter.checkFieldPermission: userId={} appId={} entity={} canNotReadFields={}",
                    new Object[]{userId, appId, entityName, canNotRead});

            if (canNotRead.isEmpty()) {
                return;
            }

            // fieldParams 为空时，用实体全字段列表校验
            Object[] checkParams = fieldParams;
            // No requested fields means the whole entity is read, so every attribute name from the
            // schema is checked instead. If the schema has no such entity, the check passes.
            if (checkParams == null || checkParams.length == 0) {
                Entity entity = schema.getEntityMap().get(entityName);
                if (entity != null) {
                    checkParams = entity.getAttributes().stream()
                            .map(Meta::getName)
                            .toArray();
                }
            }
            if (checkParams == null || checkParams.length == 0) {
                return;
            }

            // Each parameter is compared by its String.valueOf text. For example, unreadable
            // {amount} with params [name, amount] gives forbidden [amount], and the message lists
            // every hit rather than the first.
            List<String> forbidden = Arrays.stream(checkParams)
                    .map(String::valueOf)
                    .filter(canNotRead::contains)
                    .collect(Collectors.toList());

            if (!forbidden.isEmpty()) {
                throw new SecurityException(
                        "No permission to read fields: " + forbidden + " on entity: " + entityName);
            }

        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("PermissionFilter.checkFieldPermission: failed for entity=" + entityName, e);
            // A failure while fetching rules denies access, as in the entity check.
            throw new SecurityException("No permission to read fields on entity: " + entityName, e);
        }
    }

    /**
     * Adds a row-level condition for the entity named by lastLabel to an already built statement.
     * Nothing is added when the label is missing or not a schema entity, when the statement never
     * names the vertex table, or when genPermissionSql finds no restriction.
     */
    public void appendPermissionFilter(StringBuilder sql, String lastLabel) {
        if (lastLabel == null || !schema.getEntityMap().containsKey(lastLabel)) return;
        // buf is a snapshot taken before any edit, so offsets found in it are still valid for sql
        // at the single point where it is changed.
        String buf = sql.toString();
        int vertexP = buf.indexOf(store.TABLE_VERTEX);
        if (vertexP == -1) return;
        // 生成权限过滤条件
        String permissionSql = genPermissionSql(lastLabel);
        if (permissionSql == null) return;
        // An opening parenthesis before the vertex table is the only sign of a subquery. In the
        // plain case the condition is appended after AND, so the statement must already end inside
        // a WHERE clause.
        if (sql.substring(0, vertexP).indexOf('(') == -1) { // 顶点表之前无子查询，直接追加到末尾
            sql.append(" AND ").append(permissionSql);
        } else {
            // The search ignores case and starts at the vertex table. Adding 7, the length of "
            // WHERE ", places the text right after that keyword, so "WHERE x=1" becomes "WHERE
            // cond AND x=1".
            int whereP = buf.toUpperCase().indexOf(" WHERE ", vertexP);
            // 顶点表位于子查询中，插入到顶点表之后的 WHERE 后面
            sql.insert(whereP + 7, permissionSql + " AND ");
        }
    }

    /**
     * Returns an IN condition on fdataId for one label, or null when allowIds reports no
     * restriction. Data permission is always looked up on the main entity, so an entry entity is
     * first walked up to its nearest non-entry ancestor.
     */
    private String genPermissionSql(String entityName) {
        Map<String, Entity> entityMap = schema.getEntityMap();
        Entity currentEntity = entityMap.get(entityName);
        Entity rootEntity = currentEntity;

        // 如果是分录实体，回溯到主实体进行权限校验
        while (rootEntity.isEntry()) {
            rootEntity = rootEntity.getParent();
        }

        // An empty Optional means no limit. A present list, even an empty one, produces a
        // condition.
        Optional<List<Long>> optional = allowIds(rootEntity.getName());
        // 未查询到具体限制，放弃权限过滤
        if (optional.isPresent()) {
            StringBuilder permissionSql = new StringBuilder();

            // 分录实体需要生成子查询
            if (currentEntity != rootEntity) {
                // Example for an entry whose parent is a main entity with no parent of its own:
                // the result is fdataId IN (SELECT pk FROM entryTable __P1 INNER JOIN mainTable
                // __P2 ON __P2.parentField=__P1.joinField WHERE __P2.pk IN ids).
                String aliasPrefix = "__P";
                int aliasIndex = 1;
                // 表别名依次为：__P1, __P2...
                String currentTableAlias = aliasPrefix + (aliasIndex++);
                permissionSql.append("fdataId IN (SELECT ").append(currentEntity.getPkField())
                        .append(" FROM ").append(currentEntity.getTable())
                        .append(' ').append(currentTableAlias);
                // 逐层关联父实体表直到主实体，最后按主实体主键过滤
                Entity entryEntity = currentEntity;
                Entity parentEntity = entryEntity.getParent();
                String entryTableAlias = currentTableAlias;
                // Each pass joins the parent on its child's parentField and joinField, then moves
                // up one level. The loop stops when getParent returns null, leaving entryEntity
                // and entryTableAlias on the topmost table.
                while (parentEntity != null) {
                    String parentTableAlias = aliasPrefix + (aliasIndex++);
                    permissionSql.append(" INNER JOIN ").append(parentEntity.getTable())
                            .append(' ').append(parentTableAlias)
                            .append(" ON ").append(parentTableAlias).append('.').append(entryEntity.getParentField())
                            .append('=').append(entryTableAlias).append('.').append(entryEntity.getJoinField());
                    entryEntity = parentEntity;
                    parentEntity = parentEntity.getParent();
                    entryTableAlias = parentTableAlias;
                }
                // 根实体必须使用主键
                permissionSql.append(" WHERE ");
                SQLUtil.appendIn(
                        entryTableAlias + '.' + entryEntity.getPkField(),
                        optional.get().toArray(), false, permissionSql
                );
                permissionSql.append(')');
            } else {
                // For a main entity the ids match fdataId directly, with no subquery.
                SQLUtil.appendIn("fdataId", optional.get().toArray(), false, permissionSql);
            }
            return permissionSql.toString();
        }
        return null;
    }

    // 返回有数据权限的ID集合
    private Optional<List<Long>> allowIds(String entityName) {
        try {
            // 获取实体权限上下文：userId + entityName + appId
            long userId = RequestContext.get().getCurrUserId();

            // entityName 即 ORM 实体 Number，从 ORM 获取 AppId 用于权限校验
            MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
            if (met == null) {
                return Optional.empty();
            }
            String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());

            QFilter permissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, entityName);
            // 本次操作无限制，不添加过滤条件
            if (permissionFilter == null) {
                return Optional.empty();
            }

            // Only the id field is loaded, using the QFilter from the permission service. A null
            // result array gives an empty list.
            List<Long> ids = new ArrayList<>(256);
            DynamicObject[] doArr = BusinessDataServiceHelper.load(entityName, "id", permissionFilter.toArray());
            if (doArr != null) {
                for (DynamicObject d : doArr) {
                    ids.add(d.getLong("id"));
                }
            }
            return Optional.of(ids);
        } catch (Exception e) {
            // 出现异常时不放行任何数据，记录日志方便排查
            logger.warn("PermissionFilter.allowIds: failed to check data permission for entity=" + entityName, e);
            // A present empty list, rather than an empty Optional, makes genPermissionSql still
            // emit a condition, so a failure never drops the filter.
            return Optional.of(new ArrayList<>());
        }
    }
}
