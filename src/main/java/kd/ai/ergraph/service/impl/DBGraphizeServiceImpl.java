/*
 * Builds an ERGraph from the records of a schema's aggregate root entity. Each row's entries and
 * foreign-key references are loaded into nested RowData before the row is handed to the graph. A
 * run reads per-entity settings from the graphize schema form and opens a log record. It then
 * counts and queries matching rows, optionally starting from the last completed increment value
 * and capped by the ergraph_max_size setting. A full run clears the graph first, while an
 * incremental run uses a primary-key temp table to flag rows that were already graphized.
 */
package kd.ai.ergraph.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.graphize.IncFieldInfo;
import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.AttributeOfEntry;
import kd.ai.ergraph.schema.AttributeOfFK;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Meta;
import kd.ai.ergraph.schema.RefEntityAttribute;
import kd.ai.ergraph.schema.RowData;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.service.GraphizeLogService;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.ergraph.utils.PKTempTableUtils;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.ergraph.ExecuteStatusEnum;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DBGraphizeServiceImpl implements GraphizeService {

    private static final Log log = LogFactory.getLog(DBGraphizeServiceImpl.class);

    private static final GraphizeLogService graphizeLogService = GraphizeLogService.create();

    @Override
    public void graphize(long schemaId) {
        graphize(schemaId, 0L, TriggerTypeEnum.MANUAL);
    }

    @Override
    public void graphize(long schemaId, long graphizeSchemaId, TriggerTypeEnum triggerTypeEnum) {
        // The log is created before the try, so a failure here reaches the caller instead of being
        // recorded as FAILED. Every later status update uses this record's primary key.
        DynamicObject graphizeSchemaLogDo = graphizeLogService.initLog(graphizeSchemaId, triggerTypeEnum);
        long graphizeSchemaLogId = (long) graphizeSchemaLogDo.getPkValue();
        DataSet dataSet = null;


        try {
            Map<String, EntityConfig> entityEntityConfigMap = assemblyEntityEntityConfigMap(graphizeSchemaId);

            try (ERGraph graph = ERGraph.open(schemaId)) {
                // 数据图谱化
                Entity mainEntity = graph.schema().getAggregateRoot();

                // This is null when the root entity has no config row. The defaults below then
                // hold: no increment field, a full rebuild and no temp table.
                EntityConfig entityConfig = MapUtils.getObject(entityEntityConfigMap, mainEntity.getName());
                String incFieldDisplayName = null;
                String incField = "";
                String incFieldName = "";
                boolean enableBreakPoint = true;
                String pkTempTable = null;
                boolean isInc = false;
                if (entityConfig != null) {
                    incFieldDisplayName = entityConfig.getIncFieldDisplayName();
                    incField = entityConfig.getIncField();
                    enableBreakPoint = entityConfig.isEnableBreakPoint();
                    incFieldName = entityConfig.getIncFieldName();
                    pkTempTable = entityConfig.getPkTempTable();
                    // The temp table named by the config is prepared before any rows are read,
                    // because the per-row existPk check and the final deleted-row pass use it.
                    PKTempTableUtils.createTable(pkTempTable);
                    isInc = entityConfig.isInc();
                }

                // 主实体实体直接字段（id/number.name/billno等）
                List<Attribute> attributes = mainEntity.getAttributes().stream().filter(attribute -> !attribute.isExpression()).collect(Collectors.toList());

                // 如果实体中没有增量字段则加上
                String finalIncField = incField;
                // The copy in finalIncField exists because the lambda needs an effectively final
                // variable. The appended attribute is typed Date, so it joins the select list and
                // is read with row.getDate for each row.
                if (StringUtils.isNotEmpty(incField) && attributes.stream().noneMatch(attribute -> attribute.getName().equals(finalIncField))) {
                    Attribute attribute = new Attribute();
                    attribute.setDataType(DataType.Date);
                    attribute.setTitle(incFieldName);
                    attribute.setName(incField);
                    attributes.add(attribute);
                }

                // Entry attributes are left out of the select list because their rows are loaded
                // per record with loadSingle in the Entry case below. They stay in attributes so
                // that case still runs.
                List<String> attrNameList = attributes.stream().filter(attribute -> DataType.Entry != attribute.getDataType()).map(Meta::getName).collect(Collectors.toList());

                QFilter qFilter = new QFilter("id", "!=", null);

                String selectFields = StringUtils.join(attrNameList, ",");
                String orderBys = "id asc";
                String incValue = null;
                // With an increment field, rows arrive in ascending order of that field. The
                // starting value comes from the last completed log for this graphize schema, with
                // enableBreakPoint passed through. Without an increment field, rows are ordered by
                // id and incValue stays null.
                if (StringUtils.isNotEmpty(incField)) {
                    orderBys = String.format("%s asc", incField);
                    IncFieldInfo incFieldInfo = graphizeLogService.getLastCompletedIncValue(graphizeSchemaId, enableBreakPoint);
                    incValue = incFieldInfo.getIncValue();
                }

                // The config builds the row filter from the entity name and incValue, which may be
                // null. With no config, only the id != null base condition applies.
                QFilter entityQFilter = entityConfig != null ? entityConfig.toFilter(mainEntity.getName(), incValue) : null;

                if (entityQFilter != null) {
                    qFilter.and(entityQFilter);
                }

                String algoKey = "ERGraph-queryDataSet-" + graphizeSchemaId;
                ORM orm = ORM.create();
                // totalCount is the full match count and is not limited by ergraph_max_size. With
                // a cap of 500 and 2,000 matches, the log and each graph.graphize call still
                // receive 2,000.
                int totalCount = orm.count(algoKey, mainEntity.getName(), qFilter.toArray());

                log.info("totalCount : {}", totalCount);

                // The value -1 is kept when ergraph_max_size is unset or empty. A non-numeric
                // value makes parseInt throw NumberFormatException, which the outer catch turns
                // into a FAILED status.
                int maxTop = -1;
                String maxTopStr = GaiParamConfigService.getConfigValue("ergraph_max_size");
                if (StringUtils.isNotEmpty(maxTopStr)) {
                    maxTop = Integer.parseInt(maxTopStr);
                }

                dataSet = orm.queryDataSet(algoKey, mainEntity.getName(), selectFields, qFilter.toArray(), orderBys, maxTop);

                // The entity detail is written with handledCount 0 and a null increment value
                // before any row is processed. The status turns EXECUTING only after the dataset
                // has been created.
                graphizeLogService.updateEntityDetailLog(graphizeSchemaLogId, mainEntity.getName(), incFieldDisplayName, null, totalCount, 0);
                graphizeLogService.updateLogExecuteStatus(graphizeSchemaLogId, ExecuteStatusEnum.EXECUTING);

                // A full run clears the whole graph, including its dictionary (true), before
                // re-adding every row. Incremental runs keep the existing graph content.
                if (!isInc) {
                    graph.unGraphize(true);
                }

                //批量图谱化
                if (dataSet != null) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        long pkId = row.getLong("id");


                        // Each root row becomes one RowData keyed by attribute name. Entries map
                        // to lists of RowData and foreign keys map to nested RowData.
                        RowData rowData = new RowData();
                        rowData.setEntity(mainEntity);
                        Map<String, Object> map = rowData.getData();
                        for (Attribute attr : attributes) {
                            String name = attr.getName();
                            switch (attr.getDataType()) {
                                case Entry: {
                                    List<RowData> list = new LinkedList<>();

                                    RefEntityAttribute refEntityAttribute = (AttributeOfEntry) attr;
                                    Entity entryRefEntity = refEntityAttribute.getRefEntity();
                                    Collection<Attribute> refAttributes = entryRefEntity.getAttributes();
                                    // 获取引用实体中定义的字段，没有的字段不取
                                    refAttributes = refAttributes.stream().filter(attribute -> !attribute.isExpression()).collect(Collectors.toList());

                                    // 取数
                                    List<String> refAttrNameList = refAttributes.stream().map(Meta::getName).collect(Collectors.toList());

                                    // Entry fields are addressed as entryName.field next to the
                                    // root id. For an entry named entries with fields qty and
                                    // material, this selects id,entries.qty,entries.material.
                                    List<String> selectFieldList = new ArrayList<>(20);
                                    selectFieldList.add("id");
                                    for (String refAttrName : refAttrNameList) {
                                        selectFieldList.add(name + "." + refAttrName);
                                    }
                                    // This is one extra loadSingle per root row for each Entry
                                    // attribute, so N rows with one entry issue N additional
                                    // loads.
                                    DynamicObject entityDo = BusinessDataServiceHelper.loadSingle(pkId, mainEntity.getName(), StringUtils.join(selectFieldList, ","));

                                    DynamicObjectCollection entryEntityDoc = entityDo.getDynamicObjectCollection(name);

                                    // 取值
                                    for (DynamicObject entryEntityDo : entryEntityDoc) {
                                        RowData entryRow = new RowData();
                                        Map<String, Object> entryMap = entryRow.getData();
                                        entryRow.setEntity(entryRefEntity);

                                        entryHandler(refAttributes, entryEntityDo, entryMap);

                                        list.add(entryRow);
                                    }

                                    // Records with no entry rows get no key for this entry at all,
                                    // rather than an empty list.
                                    if (!list.isEmpty()) {
                                        map.put(name, list);
                                    }
                                    break;
                                }
                                case FK: {
                                    // A null or non-positive id leaves the key absent, because
                                    // fkHandler skips such ids.
                                    Long fkId = row.getLong(name);
                                    fkHandler(attr, fkId, map);
                                    break;
                                }
                                case Boolean: {
                                    map.put(name, row.getBoolean(name));
                                    break;
                                }
                                case Date: {
                                    map.put(name, row.getDate(name));
                                    break;
                                }
                                case String: {
                                    map.put(name, row.getString(name));
                                    break;
                                }

                                default:
                                    map.put(name, row.get(name));
                            }
                        }

                        // In incremental mode, the temp table tells whether this record's id was
                        // graphized before, and that flag goes to graph.graphize. A full run
                        // passes false because the graph was just cleared.
                        if (isInc) {
                            boolean graphized = PKTempTableUtils.existPk(pkTempTable, rowData.getId());
                            graph.graphize(rowData, schemaId, graphizeSchemaLogId, entityConfig, totalCount, true, graphized);
                        } else {
                            graph.graphize(rowData, schemaId, graphizeSchemaLogId, entityConfig, totalCount, true, false);
                        }
                    }
                }

                // The deleted-row pass runs once, after the loop, and only when the config names a
                // temp table, so runs without a config skip it.
                if (StringUtils.isNotEmpty(pkTempTable)) {
                    graph.checkAndUnGraphizeDeleted(schemaId, mainEntity.getName(), entityConfig);
                }

                // This is reached only when no exception occurred. The try-with-resources closes
                // the graph before control reaches the catch or finally block.
                graphizeLogService.updateLogExecuteStatus(graphizeSchemaLogId, ExecuteStatusEnum.COMPLETED);
            }
        } catch (Exception ex) {
            // Any exception is logged and marks the run FAILED, including one from loading the
            // config, opening or closing the graph, or parsing the size setting. It is not
            // rethrown, so callers return normally.
            log.error("graphize error:{}", ex.getMessage(), ex);
            graphizeLogService.updateLogExecuteStatus(graphizeSchemaLogId, ExecuteStatusEnum.FAILED);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    @Override
    public void unGraphize(long schemaId, long graphizeSchemaId, boolean withDict) {
        // The config map is read before the graph is opened. With graphize schema id 0 the map is
        // empty, so pkTempTable below is null.
        Map<String, EntityConfig> entityEntityConfigMap = assemblyEntityEntityConfigMap(graphizeSchemaId);

        try (ERGraph graph = ERGraph.open(schemaId)) {
            graph.unGraphize(withDict);
            // Removes every log record tied to this graphize schema, after the graph content has
            // been cleared.
            DeleteServiceHelper.delete(GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId(), new QFilter("graphizeschema", "=", graphizeSchemaId).toArray());

            // 清空增量表
            Entity mainEntity = graph.schema().getAggregateRoot();
            EntityConfig mainEntityConfig = entityEntityConfigMap.get(mainEntity.getName());
            String pkTempTable = mainEntityConfig == null ? null : mainEntityConfig.getPkTempTable();
            PKTempTableUtils.createTable(pkTempTable);
            PKTempTableUtils.clearData(pkTempTable);
        }
    }

    @Override
    public List<String> query(Schema schema, String query) {

        try (ERGraph graph = ERGraph.open(schema)) {

            return graph.getSimilarProperties(query);
        }
    }

    @Override
    public List<RowData> loadEntityRowDataList(Entity entity, Long filterByFkId) {
        return Collections.emptyList();
    }

    /**
     * 分录处理
     *
     * @param attributes 分录属性集合
     * @param entityDo   分录对象
     * @param map        分录值Map
     */
    public void entryHandler(Collection<Attribute> attributes, DynamicObject entityDo, Map<String, Object> map) {
        for (Attribute attr : attributes) {
            String name = attr.getName();
            switch (attr.getDataType()) {
                case FK: {
                    // 先取主键ID，若ID为0，则无需查询
                    DynamicObject fkDo = entityDo.getDynamicObject(name);
                    if (fkDo != null) {
                        // The referenced object's primary key is cast to long, so it must be a
                        // Long. A null reference leaves the key absent.
                        fkHandler(attr, (long) fkDo.getPkValue(), map);
                    }
                    break;
                }
                case Boolean: {
                    map.put(name, entityDo.getBoolean(name));
                    break;
                }
                case Date: {
                    map.put(name, entityDo.getDate(name));
                    break;
                }
                case String: {
                    map.put(name, entityDo.getString(name));
                    break;
                }

                default:
                    map.put(name, entityDo.get(name));
            }
        }
    }

    /**
     * 外键引用实体取值
     */
    public void fkHandler(Attribute refAttr, Long fkId, Map<String, Object> map) {
        // Null, zero or negative ids add nothing to map.
        if (fkId != null && fkId > 0) {
            RowData rowData = null;
            String name = refAttr.getName();

            // 引用实体中定义的字段
            AttributeOfFK attributeOfFK = (AttributeOfFK) refAttr;
            Entity refEntity = attributeOfFK.getRefEntity();
            List<Attribute> attributes = refEntity.getAttributes().stream().filter(attribute -> !attribute.isExpression()).collect(Collectors.toList());

            List<String> attrNameList = attributes.stream().filter(attribute -> DataType.Entry != attribute.getDataType()).map(Meta::getName).collect(Collectors.toList());

            QFilter qFilter = new QFilter("id", "=", fkId);

            String selectFields = StringUtils.join(attrNameList, ",");
            String orderBys = "id asc";

            DataSet dataSet = null;

            // There is one algo key per referenced id. The query is capped at one row, which
            // matches the id = fkId filter.
            String algoKey = "ERGraph-queryDataSet-fk-" + fkId;
            ORM orm = ORM.create();
            dataSet = orm.queryDataSet(algoKey, refEntity.getName(), selectFields, qFilter.toArray(), orderBys, 1);

            if (dataSet != null) {
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        rowData = new RowData();
                        rowData.setEntity(refEntity);
                        Map<String, Object> dataMap = rowData.getData();

                        for (Attribute attr : attributes) {
                            String attrName = attr.getName();
                            switch (attr.getDataType()) {
                                case FK: {
                                    Long refFkId = row.getLong(attrName);
                                    fkHandler(attr, refFkId, dataMap);

                                    break;
                                }
                                case Boolean: {
                                    dataMap.put(attrName, row.getBoolean(attrName));
                                    break;
                                }
                                case Date: {
                                    dataMap.put(attrName, row.getDate(attrName));
                                    break;
                                }
                                case String: {
                                    dataMap.put(attrName, row.getString(attrName));
                                    break;
                                }

                                default:
                                    dataMap.put(attrName, row.get(attrName));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Read errors are logged and rethrown, so the run is marked FAILED.
                    log.error("queryDataSet error:{}", ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                } finally {
                    dataSet.close();
                }

                // This is put even when no row matched, in which case the name maps to null rather
                // than being absent.
                map.put(name, rowData);
            }
        }
    }

    private RowData loadFkRefEntityRowData(Entity refEntity, Long fkId) {
        return null;
    }

    @NotNull
    @Override
    public Map<String, EntityConfig> assemblyEntityEntityConfigMap(long graphizeSchemaId) {
        Map<String, EntityConfig> entityEntityConfigMap = new HashMap<>(3);

        if (graphizeSchemaId > 0L) {
            DynamicObject graphizeSchemaDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaId, GaiFormIdEnum.GAI_EG_GRAPHIZE_SCHEMA.getId());
            if (null != graphizeSchemaDo) {
                DynamicObjectCollection entityTreeEntryentityDoc = graphizeSchemaDo.getDynamicObjectCollection("entity_treeentryentity");
                entityTreeEntryentityDoc.forEach(entityTreeEntryentityDo -> {
                    String entity = entityTreeEntryentityDo.getString("entity");
                    String entityConfigTag = entityTreeEntryentityDo.getString("entityconfig_tag");
                    String pkTempTable = entityTreeEntryentityDo.getString("pktemptable");
                    // Rows without a config tag are skipped. A tag is parsed as a JSON
                    // EntityConfig and given the row's pktemptable value. A later row for the same
                    // entity replaces an earlier one.
                    if (StringUtils.isNotEmpty(entityConfigTag)) {
                        EntityConfig entityConfig = JSONObject.parseObject(entityConfigTag, EntityConfig.class);
                        entityConfig.setPkTempTable(pkTempTable);
                        entityEntityConfigMap.put(entity, entityConfig);
                    }
                });
            }
        }
        return entityEntityConfigMap;
    }
}
