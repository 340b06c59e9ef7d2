/*
 * Keeps one graphize execution log up to date as a run moves through its stages: created,
 * per-entity progress, and completed or failed. initLog is called first: it saves a log head and
 * copies the schema's entity tree into log entries, seeding the first entry with the last recorded
 * incremental value. During a run, updateEntityDetailLog adds success counts per entity, and once
 * an entry reaches its total it calls checkAndUpdateLogHeadStatus, which closes the head when no
 * entry is left unfinished. updateLogExecuteStatus and updateLog2CompletedWithNoIncRecord set the
 * status of the head and all entries directly. Each method reloads the log by id and saves the
 * whole object, so the database is the only state shared between calls.
 */
package kd.ai.ergraph.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.graphize.IncFieldInfo;
import kd.ai.ergraph.service.GraphizeLogService;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.ergraph.ExecuteStatusEnum;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 图化日志期初、完成、更新等逻辑处理服务实现类
 */
public class GraphizeLogServiceImpl implements GraphizeLogService {

    private final static Log log = LogFactory.getLog(GraphizeLogServiceImpl.class);

    private final static String KEY_LOGENTITY_TREEENTRYENTITY = "logentity_treeentryentity";
    /**
     * Shared by every instance; initLog uses it only to look up the entity configuration of the
     * schema's main entity.
     */
    private final static GraphizeService graphizeService = GraphizeService.create();

    /**
     * 图化日志初始化
     * <p>
     * 创建一条新的图化日志实体数据并设置基本属性
     * </p>
     * <p>
     * 执行日志头设置
     * </p>
     * <p>
     * 如果图化方案下的分录不为空，遍历图化方案实体分录来初始化图化日志实体分录，关联相应字段如模型实体、图实体等
     * </p>
     * <p>
     * 保存图化日志实体数据
     * </p>
     *
     * @param graphizeSchemaId 图化方案id
     * @param triggerTypeEnum  触发类型
     * @return 新做出图化日志实体数据
     */
    @Override
    public DynamicObject initLog(long graphizeSchemaId, TriggerTypeEnum triggerTypeEnum) {
        // One timestamp is taken up front so the head's start, create and modify times and every
        // entry's times hold the same instant.
        Date now = KDDateUtils.now();
        RequestContext rc = RequestContext.get();
        // 基本属性设置
        // 创建一条新的图化日志实体数据
        DynamicObject graphizeSchemaLogDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId());
        // The bill number comes from the code rule of the log entity type, evaluated against the
        // new, still empty object.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(graphizeSchemaLogDo.getDataEntityType().getName(), graphizeSchemaLogDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, graphizeSchemaLogDo);
        // 执行日志头设置
        graphizeSchemaLogDo.set("graphizeschema", graphizeSchemaId);
        graphizeSchemaLogDo.set("billno", number);
        graphizeSchemaLogDo.set("triggertype", triggerTypeEnum.getKey());
        graphizeSchemaLogDo.set("executestatus", ExecuteStatusEnum.INIT.getKey());
        graphizeSchemaLogDo.set("starttime", now);
        graphizeSchemaLogDo.set("createtime", now);
        graphizeSchemaLogDo.set("modifytime", now);
        graphizeSchemaLogDo.set("modifier", rc.getCurrUserId());
        graphizeSchemaLogDo.set("creator", rc.getCurrUserId());
        // 分录
        DynamicObjectCollection logEntityTreeDoc = graphizeSchemaLogDo.getDynamicObjectCollection(KEY_LOGENTITY_TREEENTRYENTITY);
        // Without a graphize schema (id 0) the log has a head only.
        if (graphizeSchemaId <= 0L) {
            SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
            return graphizeSchemaLogDo;
        }
        // 根据图化方案id来加载图化方案实体数据
        DynamicObject graphizeSchemaDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaId,
                GaiFormIdEnum.GAI_EG_GRAPHIZE_SCHEMA.getId());
        DynamicObject mainEntityDo = graphizeSchemaDo.getDynamicObject("mainentity");
        Map<String, EntityConfig> entityEntityConfigMap = graphizeService.assemblyEntityEntityConfigMap(graphizeSchemaId);
        // MapUtils.getObject returns null for a null map or a missing key, so a main entity
        // without configuration leaves breakpoint mode off and the incremental info empty.
        EntityConfig entityConfig = MapUtils.getObject(entityEntityConfigMap, mainEntityDo.getString("number"));
        boolean enableBreakPoint = entityConfig != null && entityConfig.isEnableBreakPoint();
        IncFieldInfo incFieldInfo = new IncFieldInfo();
        if (entityConfig != null && StringUtils.isNotEmpty(entityConfig.getIncField())) {
            // Only entities with an incremental field look back at earlier logs. This log is not
            // saved yet, so that lookup can only find earlier runs.
            incFieldInfo = getLastCompletedIncValue(graphizeSchemaId, enableBreakPoint);
        }
        DynamicObjectCollection entityTreeEntryentityDoc = graphizeSchemaDo.getDynamicObjectCollection("entity_treeentryentity");
        // 如果图化方案下的分录不为空
        if (!entityTreeEntryentityDoc.isEmpty()) {
            // Lambdas can capture only effectively final locals, so the running row index is kept
            // in an AtomicInteger and the incremental info is copied to a final variable.
            AtomicInteger rowIndex = new AtomicInteger(0);
            
            IncFieldInfo finalIncFieldInfo = incFieldInfo;
            // Maps each schema entry id to the new log entry id so the parent links of the tree
            // can be rebuilt with the new ids.
            Map<Long, Long> idPidMap = new HashMap<>(3);
            // 遍历图化方案实体分录来初始化图化日志实体分录
            entityTreeEntryentityDoc.forEach(entityTreeEntryentityDo -> {
                long entryId = ID.genLongId();
                long id = entityTreeEntryentityDo.getLong("id");
                long oldPid = entityTreeEntryentityDo.getLong("pid");
                idPidMap.put(id, entryId);
                long newPid = 0;
                if (oldPid > 0) {
                    // Precondition: a parent row comes before its children, or the lookup finds no
                    // key. Example: schema rows 11 (pid 0) then 12 (pid 11) give log entries A
                    // (pid 0) and B (pid A).
                    newPid = idPidMap.get(oldPid);
                }
                DynamicObject logEntityDo = logEntityTreeDoc.addNew();
                // 序号
                int currentIndex = rowIndex.getAndIncrement();
                logEntityDo.set("id", entryId);
                logEntityDo.set("pid", newPid);
                // Only the first row carries the incremental field and value;
                // getLastCompletedIncValue reads them back from the entry with seq 1.
                if (currentIndex == 0) {
                    logEntityDo.set("incfield", finalIncFieldInfo.getIncFieldDisplayName());
                    logEntityDo.set("incvalue", finalIncFieldInfo.getIncValue());
                }
                // seq is 1-based: index 0 is stored as seq 1, index 1 as seq 2.
                logEntityDo.set("seq", ++currentIndex);
                logEntityDo.set("detailexectstatus", ExecuteStatusEnum.INIT.getKey());
                logEntityDo.set("detailcreatetime", now);
                logEntityDo.set("detailmodifytime", now);
                // 关联相应字段如模型实体、图实体等
                logEntityDo.set("entity", entityTreeEntryentityDo.getString("entity"));
                logEntityDo.set("entitytitle", entityTreeEntryentityDo.getString("entitytitle"));
                logEntityDo.set("entitytype", entityTreeEntryentityDo.getString("entitytype"));
            });
        }
        SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
        return graphizeSchemaLogDo;
    }

    /**
     * 更新实体详细日志方法
     * <p>
     * 根据图化方案日志id和实体名称更新图化方案（详细）日志数据
     * </p>
     * <p>
     * 增加实体成功图化条数，同时更新修改时间
     * </p>
     * <p>
     * 如果更新后的成功条数大于等于总条数，则设置日志（详细）执行状态为已完成，并记录结束时间
     * </p>
     * <p>
     * 更新图化方案日志头状态
     * </p>
     *
     * @param graphizeSchemaLogId 图化方案日志id
     * @param entity              实体名称
     * @param incFieldDisplayName 实体增量字段
     * @param incValue            实体增量字段值
     * @param totalCount          总条数
     * @param incSuccessCount     增量成功图化条数
     */
    @Override
    public void updateEntityDetailLog(long graphizeSchemaLogId, String entity, String incFieldDisplayName, String incValue, int totalCount, int incSuccessCount) {
        Date now = KDDateUtils.now();
        DynamicObject graphizeSchemaLogDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaLogId, GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId());
        DynamicObjectCollection logEntityTreeDoc = graphizeSchemaLogDo.getDynamicObjectCollection(KEY_LOGENTITY_TREEENTRYENTITY);
        // 根据实体名称来查找并更新实体详细日志
        Optional<DynamicObject> entityDoOptional = logEntityTreeDoc.stream().filter(e -> e.getString("entity").equals(entity)).findFirst();
        if (entityDoOptional.isPresent()) {
            DynamicObject logEntityDo = entityDoOptional.get();
            // 设置初始状态
            if (totalCount > 0 && incSuccessCount == 0) {
                logEntityDo.set("totalcount", totalCount);
                logEntityDo.set("detailstarttime", now);
                logEntityDo.set("detailexectstatus", ExecuteStatusEnum.EXECUTING.getKey());
            }
            // 开启增量模式或断点续作模式
            if (StringUtils.isNotEmpty(incFieldDisplayName) && StringUtils.isNotEmpty(incValue)) {
                // 记录增量值
                logEntityDo.set("incfield", incFieldDisplayName);
                logEntityDo.set("incvalue", incValue);
            }
            // 增加成功条数
            int successCount = logEntityDo.getInt("successcount") + incSuccessCount;
            logEntityDo.set("successcount", successCount);
            logEntityDo.set("detailmodifytime", now);
            // 如果已经全部完成
            if (successCount >= logEntityDo.getInt("totalcount")) {
                // 设置状态为已完成
                logEntityDo.set("detailexectstatus", ExecuteStatusEnum.COMPLETED.getKey());
                logEntityDo.set("detailendtime", now);
                // The log must be saved before the head check, because checkAndUpdateLogHeadStatus
                // reloads the log from storage and would otherwise still see this entry as
                // unfinished.
                SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
                // 检查并更新日志头状态
                checkAndUpdateLogHeadStatus(graphizeSchemaLogId);
            } else {
                // 保存更改
                SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
            }
        }
    }


    /**
     * 更新日志执行状态的方法
     * <p>
     * 根据图化模式日志id和执行状态更新日志实体的执行状态，同时更新修改时间
     * </p>
     * <p>如果执行状态为"已完成"或"失败"，则更新结束时间，并更新日志明细实体的详细执行状态和详细结束时间</p>
     *
     * @param graphizeSchemaLogId 图化模式日志id
     * @param executeStatusEnum   执行状态枚举
     */
    @Override
    public void updateLogExecuteStatus(long graphizeSchemaLogId, ExecuteStatusEnum executeStatusEnum) {
        // 根据图化模式日志id加载日志实体
        DynamicObject graphizeSchemaLogDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaLogId,
                BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId()).getDynamicObjectType());
        // 若日志实体不为空，则进行状态更新
        if (graphizeSchemaLogDo != null) {
            // 设置执行状态
            graphizeSchemaLogDo.set("executestatus", executeStatusEnum.getKey());
            // 更新修改时间
            graphizeSchemaLogDo.set("modifytime", KDDateUtils.now());
            // 如果执行状态为"已完成"或"失败"，则更新结束时间，并更新日志明细实体的详细执行状态和详细结束时间
            if (executeStatusEnum == ExecuteStatusEnum.COMPLETED || executeStatusEnum == ExecuteStatusEnum.FAILED) {
                // The head end time and every entry's end time share one timestamp.
                Date now = KDDateUtils.now();
                graphizeSchemaLogDo.set("endtime", now);
                // 遍历日志明细实体，更新详细执行状态和详细结束时间
                for (DynamicObject logEntityDo : graphizeSchemaLogDo.getDynamicObjectCollection(KEY_LOGENTITY_TREEENTRYENTITY)) {
                    logEntityDo.set("detailexectstatus", executeStatusEnum.getKey());
                    logEntityDo.set("detailendtime", now);
                }
            }
            // 保存更新后的日志实体
            SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
        }
    }


    /**
     * 检查并更新图化方案日志的状态
     * 如果所有的分录都已经完成，则更新图化方案日志的头部状态为"已完成"，并记录结束时间
     *
     * @param graphizeSchemaLogId 图化方案日志的ID
     */
    @Override
    public void checkAndUpdateLogHeadStatus(long graphizeSchemaLogId) {
        // 加载图化方案日志
        DynamicObject graphizeSchemaLogDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaLogId,
                GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId());
        // 获取日志分录
        DynamicObjectCollection logEntityDoc = graphizeSchemaLogDo.getDynamicObjectCollection(KEY_LOGENTITY_TREEENTRYENTITY);
        // 检查是否还有未完成的分录，查找未完成的分录
        Optional<DynamicObject> entityDoOptional = logEntityDoc.stream()
                .filter(e -> !e.getString("detailexectstatus").equals(ExecuteStatusEnum.COMPLETED.getKey()))
                .findFirst();
        // No unfinished entry means the head is complete. A log with no entries at all therefore
        // also completes here.
        if (!entityDoOptional.isPresent()) {
            // 更新头部状态为已完成和结束时间
            graphizeSchemaLogDo.set("executestatus", ExecuteStatusEnum.COMPLETED.getKey());
            graphizeSchemaLogDo.set("endtime", KDDateUtils.now());
            // 保存更新
            SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
        }
    }


    /**
     * 获取上次已完成的增量值
     *
     * @param graphizeSchemaId 图化方案ID
     * @param enableBreakPoint 是否启用断点续作功能
     * @return 上次已完成的增量值和字段信息
     */
    @Override
    public IncFieldInfo getLastCompletedIncValue(long graphizeSchemaId, boolean enableBreakPoint) {
        // Returned as it is when no matching log exists, so callers get an empty info rather than
        // null.
        IncFieldInfo incFieldInfo = new IncFieldInfo();
        // 构建查询条件
        QFilter qFilter = new QFilter("graphizeschema", "=", graphizeSchemaId);
        // 如果不启用断点续作功能，则只查询已完成的增量值
        if (!enableBreakPoint) {
            // With breakpoint mode on, the status filter is dropped, so the newest log of any
            // status (for example failed or still executing) can supply the value to resume from.
            qFilter.and("executestatus", "=", ExecuteStatusEnum.COMPLETED.getKey());
        }
        // 根据图化方案ID查询日志表中的增量值
        DynamicObjectCollection logDoc = QueryServiceHelper.query(GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId(),
                "id,executestatus,logentity_treeentryentity.incfield,logentity_treeentryentity.incvalue," +
                        "logentity_treeentryentity.totalcount",
                qFilter.toArray(), "id desc,logentity_treeentryentity.seq asc", 1);
        // 如果查询结果不为空，则获取最新的增量值信息
        if (!logDoc.isEmpty()) {
            // Ordering by id descending and then by seq ascending with a limit of 1 selects the
            // first entry (seq 1) of the log with the highest id, which is the entry initLog
            // writes the incremental field to.
            String incFieldDisplayName = logDoc.get(0).getString("logentity_treeentryentity.incfield");
            String incValue = logDoc.get(0).getString("logentity_treeentryentity.incvalue");
            // 构建增量字段信息对象
            incFieldInfo = new IncFieldInfo(incFieldDisplayName, incValue);
        }
        return incFieldInfo;
    }

    /**
     * 设置日志为已完成状态，无新增变更需要执行。
     *
     * @param graphizeSchemaLogId 图化模型日志ID
     */
    @Override
    public void updateLog2CompletedWithNoIncRecord(long graphizeSchemaLogId) {
        // Used when a run finds nothing new: every entry is closed with a total of 0 and start and
        // end times equal, then the head is set to completed.
        Date now = KDDateUtils.now();
        // 加载图化方案日志
        DynamicObject graphizeSchemaLogDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaLogId,
                GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId());
        DynamicObjectCollection logDetailDoc = graphizeSchemaLogDo.getDynamicObjectCollection(KEY_LOGENTITY_TREEENTRYENTITY);
        logDetailDoc.forEach(logDetailDo -> {
            // 重新初始化图化方案执行日志（详细）
            logDetailDo.set("totalcount", 0);
            logDetailDo.set("detailexectstatus", ExecuteStatusEnum.COMPLETED.getKey());
            logDetailDo.set("detailstarttime", now);
            logDetailDo.set("detailmodifytime", now);
            logDetailDo.set("detailexectstatus", ExecuteStatusEnum.COMPLETED.getKey());
            logDetailDo.set("detailendtime", now);
            SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
        });
        // The head end time is taken again here, so it can be slightly later than the entry times
        // set from now.
        graphizeSchemaLogDo.set("executestatus", ExecuteStatusEnum.COMPLETED.getKey());
        graphizeSchemaLogDo.set("endtime", KDDateUtils.now());
        SaveServiceHelper.save(new DynamicObject[]{graphizeSchemaLogDo});
    }
}
