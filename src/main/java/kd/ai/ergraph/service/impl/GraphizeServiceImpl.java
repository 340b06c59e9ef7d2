/*
 * Builds a graph from business data. Rows of the schema's aggregate-root entity are loaded and
 * each foreign key is resolved by loading the referenced row, recursively. graphize(long) feeds
 * those rows into an opened graph inside one transaction and commits in batches of 100. Element
 * operations are collected during the run and printed as a DOT graph afterwards. query opens the
 * graph for a schema and returns the properties similar to the query text.
 */
package kd.ai.ergraph.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.AttributeOfFK;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Meta;
import kd.ai.ergraph.schema.RowData;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.ergraph.structure.Transaction;
import kd.ai.ergraph.utils.ExceptionUtil;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 图化图服务
 */
public class GraphizeServiceImpl implements GraphizeService {

    private final static Log log = LogFactory.getLog(GraphizeServiceImpl.class);

    @Override
    public void graphize(long schemaId) {
        // The graph is opened by schema id and closed by try-with-resources, even when the
        // transaction fails.
        try (ERGraph graph = ERGraph.open(schemaId)) {
            graph.elementOperationCollector().start();
            // A null filter loads every row of the aggregate root.
            List<RowData> rows = loadEntityRowDataList(graph.schema().getAggregateRoot(), null);
            try (Transaction tx = graph.tx()) {
                try {
                    int count = 0;
                    int commitRowCount = 0;
                    for (RowData row : rows) {
                        graph.graphize(row, 0L, 0L, null, 0, false, false);
                        count++;
                        commitRowCount++;
                        // 每100行提交一次
                        if (commitRowCount == 100) {
                            commitRowCount = 0;
                            tx.commit();
                            log.info("已插入数据行数：" + count);
                        }
                    }
                    log.info("共插入数据行数：" + count);
                } catch (Exception e) {
                    // Any failure while graphizing rolls back the transaction and is rethrown as a
                    // runtime exception.
                    tx.rollback();
                    throw ExceptionUtil.wrapAsRuntimeException(e);
                }
            }
            graph.elementOperationCollector().stop();
            // The collected operations are written to standard output in DOT format, named after
            // the aggregate root entity.
            System.out.println(graph.elementOperationCollector().toDot(graph.schema().getAggregateRoot().getName()));
        }
    }

    @Override
    public void graphize(long schemaId, long graphizeSchemaId, TriggerTypeEnum triggerTypeEnum) {

    }

    @Override
    public void unGraphize(long schemaId, long graphizeSchemaId, boolean withDict) {

    }

    @Override
    public List<String> query(Schema schema, String query) {
        // Each query opens and closes its own graph handle.
        try (ERGraph graph = ERGraph.open(schema)) {
            return graph.getSimilarProperties(query);
        }
    }

    /**
     * 读取实体数据行列表
     *
     * @param entity       实体对象
     * @param filterByFkId 按id过滤的外键id，为空或不大于0时不过滤
     * @return 实体数据行
     */
    @Override
    public List<RowData> loadEntityRowDataList(Entity entity, Long filterByFkId) {
        try {
            List<RowData> rows = new ArrayList<>(20);
            // Expression attributes are not loaded, so they get no key in the row map.
            List<Attribute> attributes = entity.getAttributes().stream().filter(attribute -> !attribute.isExpression()).collect(Collectors.toList());
            List<String> attrNameList = attributes.stream().map(Meta::getName).collect(Collectors.toList());
            // The id filter applies only to positive ids, which is how the recursive FK lookups
            // load a single referenced row.
            Map<Object, DynamicObject> idDoMap = BusinessDataServiceHelper.loadFromCache(entity.getName(),
                    StringUtils.join(attrNameList, ","), (filterByFkId != null && filterByFkId > 0L) ? new QFilter("id", "=", filterByFkId).toArray() : null);
            // One RowData is built per loaded object, in the map's iteration order.
            idDoMap.forEach((id, entityDo) -> {
                RowData row = new RowData();
                row.setEntity(entity);
                Map<String, Object> map = row.getData();
                for (Attribute attribute : attributes) {
                    String name = attribute.getName();
                    switch (attribute.getDataType()) {
                        case Date:
                            map.put(name, entityDo.getDate(name));
                            break;
                        case Boolean:
                            map.put(name, entityDo.getBoolean(name));
                            break;
                        // Entry attributes are skipped, so their names are absent from the row map
                        // rather than mapped to null.
                        case Entry:
                            break;
                        case FK:
                            DynamicObject refDo = entityDo.getDynamicObject(name);
                            // A set reference is resolved by recursively loading the referenced
                            // entity, filtered to that id. Only the first row is kept, and an
                            // unset reference or an empty result stores null.
                            Long fkId = refDo != null ? refDo.getLong("id") : null;
                            // Attributes of type FK are cast to AttributeOfFK to reach the
                            // referenced entity.
                            AttributeOfFK attributeOfFK = (AttributeOfFK) attribute;
                            Entity refEntity = attributeOfFK.getRefEntity();
                            // Each set reference triggers its own load of the referenced entity,
                            // so the nesting depth follows the chain of foreign keys.
                            List<RowData> refEntityRowDataList = fkId != null && fkId > 0L ? loadEntityRowDataList(refEntity, fkId) : null;
                            map.put(name, CollectionUtils.isNotEmpty(refEntityRowDataList) ? refEntityRowDataList.get(0) : null);
                            break;
                        case String:
                            map.put(name, entityDo.getString(name));
                            break;
                        default:
                            map.put(name, entityDo.get(name));
                            break;
                    }
                }
                rows.add(row);
            });
            return rows;
        } catch (Exception e) {
            // Checked exceptions from loading are wrapped. Because the recursive calls go through
            // this same catch, a failure deep in an FK chain arrives wrapped once for each level.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, EntityConfig> assemblyEntityEntityConfigMap(long graphizeSchemaId) {
        return null;
    }
}
