/*
 * Writes schema entities and row data into the graph as vertices joined by pairs of opposite
 * edges. Entity graphizing recurses into referenced entities and reuses vertices it already has.
 * Row graphizing recurses into foreign-key rows and entry lists, either adding or updating
 * vertices. For the main entity it records the incremental field value and the row's primary key
 * in a temp table. checkAndUnGraphizeDeleted later reads that temp table, checks which keys still
 * exist in the source entity and deletes the vertices of rows that are gone.
 */
package kd.ai.ergraph.structure;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ergraph.ERGraphOption;
import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Meta;
import kd.ai.ergraph.schema.RefEntityAttribute;
import kd.ai.ergraph.schema.RowData;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.service.GraphizeLogService;
import kd.ai.ergraph.utils.PKTempTableUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 图实现
 *
 */
public class ERGraphImpl extends AbstractERGraph {

    /**
     * One static log service is shared by all instances and receives a progress update for every
     * graphized row.
     */
    private static final GraphizeLogService graphizeLogService = GraphizeLogService.create();

    public ERGraphImpl(long schemaId, ERGraphOption option) {
        super(schemaId, option);
    }

    public ERGraphImpl(Schema schema, ERGraphOption option) {
        super(schema, option);
    }

    /**
     * 取不到就新建
     * @param entity schema
     * @return 实体vertex
     */
    @Override
    protected Vertex graphize(Entity entity) {
        long dataId = entity.getId();
        Set<String> vectorizePropertySet = entity.getVectorizePropertySet();
        String entityName = entity.getName();
        String title = entity.getTitle();
        String desc = entity.getDesc();
        // 实体不存在才构建
        Vertex entityVertex = store.getVByDataId(entityName, dataId);
        // If a vertex for this entity name and data id already exists, it is returned as is, and
        // its references are not revisited or re-linked.
        if (entityVertex == null) {
            List<Attribute> attributeList = new ArrayList<>(entity.getAttributes());
            // Attributes are sorted by name, so the LinkedHashMap below keeps the same property
            // order every time.
            attributeList.sort(Comparator.comparing(Meta::getName));
            // 实体顶点属性
            Map<String, Object> entityProperties = new LinkedHashMap<>(10);
            // The four fixed entity keys come first, then one entry per attribute mapping its name
            // to its title, for example "amount" to "Amount".
            entityProperties.put(ENTITY_ID, dataId);
            entityProperties.put(ENTITY_NAME, entityName);
            entityProperties.put(ENTITY_TITLE, title);
            entityProperties.put(ENTITY_DESC, desc);
            for (Attribute attr: attributeList) {
                entityProperties.put(attr.getName(), attr.getTitle());
                // Expression attributes get a second property, formed from the attribute name plus
                // the suffix, that holds the expression text.
                if (attr.isExpression()) {
                    entityProperties.put(attr.getName() + ATTRIBUTE_EXPRESSION_SUFFIX, attr.getExpression());
                }
            }
            // The vertex is added before the references are walked, so the edges built below have
            // this vertex as an endpoint.
            entityVertex = addV(dataId, ENTITY_LABEL, entityProperties, vectorizePropertySet);

            for (Attribute attr: attributeList) {
                // 实体引用实体时, 构建实体
                if (attr instanceof RefEntityAttribute) {
                    Entity refEntity = ((RefEntityAttribute) attr).getRefEntity();
                    // The referenced entity is graphized recursively, or its existing vertex is
                    // reused. Then two edges are added: one labelled with the attribute name, from
                    // this entity to the referenced one, and one labelled with this entity's name,
                    // pointing back.
                    Vertex refEntityVertex = graphize(refEntity);

                    // edge
                    // mainEntity <-- road -- address
                    addE(attr.getName(), entityVertex, refEntityVertex, Collections.emptyMap(), Collections.emptySet());
                    // address <-- main -- mainEntity
                    addE(entityName, refEntityVertex, entityVertex, Collections.emptyMap(), Collections.emptySet());
                }
            }
        }

        return entityVertex;
    }

    /**
     * isUpdate 为 true 时更新已有顶点，否则新增顶点
     * @param row 实体数据
     * @return 实体vertex
     */
    @Override
    public Vertex graphize(RowData row, long schemaId, long graphizeSchemaLogId, EntityConfig mainEntityConfig, int totalCount, boolean isMainEntity, boolean isUpdate) {
        Set<String> vectorizePropertySet = row.getEntity().getVectorizePropertySet();
        long dataId = row.getId();
        // Expressions are evaluated on the row before its data is copied below.
        row.evalExpression(this);
        Entity entity = row.getEntity();
        String entityName = entity.getName();
        // 实体数据
        Map<String, Object> data = new HashMap<>(row.getData());

        // Attributes not marked for graphizing are dropped from the copy, so the row's own data
        // map stays unchanged.
        for (Attribute attr: entity.getAttributes()) {
            //移除不入图的属性
            if (!attr.isGraphize()) {
                data.remove(attr.getName());
            }
        }

        // 投影融合
        Map<String, Object> properties = new LinkedHashMap<>(); // 过滤关联行
        Map<String, RowData> fkRowDataMap = new LinkedHashMap<>(); // 属性融合实体
        Map<String, List<RowData>> entryRowDataMap = new LinkedHashMap<>(); // 分录相关实体
        for (Map.Entry<String, Object> entry: data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A nested RowData becomes a property holding only the referenced row's id, and the
            // row itself is kept for the recursion below.
            if (value instanceof RowData) {
                RowData rowData = (RowData) value;
                fkRowDataMap.put(key, rowData);
                properties.put(key, rowData.getId());
            } else if (value instanceof java.util.List) {
                // List values are treated as entry rows; they are not stored as properties and are
                // graphized one by one below.
                entryRowDataMap.put(key, (List<RowData>) value);
            } else {
                properties.put(key, value);
            }
        }

        // 实体顶点属性

        Vertex dataVertex;
        if(isUpdate){
            //先查旧数据
            dataVertex = getStore().getV(schemaId, dataId, entityName);
            // In update mode the existing vertex is looked up by schema id, data id and entity
            // name, and its properties are overwritten. The returned vertex is still the one
            // fetched before the update.
            updateV(dataVertex.id(), entityName, properties, vectorizePropertySet);
        }else{
            // In insert mode the row's own id becomes the vertex's data id.
            dataVertex = addV(dataId, entityName, properties, vectorizePropertySet);
        }

        // 属性融合的关联行, 生成节点并建立联系
        for (Map.Entry<String, RowData> entry: fkRowDataMap.entrySet()) {

            RowData rowData = entry.getValue();
            // Nested rows are graphized with no main-entity config and isMainEntity false, so only
            // the top-level call writes the incremental field and the PK temp table.
            Vertex refVertex = graphize(rowData, schemaId, graphizeSchemaLogId, null, totalCount, false, isUpdate);

            // Edges are added only on the insert path; an update refreshes the nested vertices but
            // adds no new links.
            if(isUpdate){
                continue;
            }
            // edge
            // mainEntity <-- road -- address
            addE(entry.getKey(), dataVertex, refVertex, Collections.emptyMap(), Collections.emptySet());

            // address <-- main -- mainEntity
            addE(entityName, refVertex, dataVertex, Collections.emptyMap(), Collections.emptySet());
        }

        // 分录及辅助资料分录的关联行, 生成节点并建立联系
        for (Map.Entry<String, List<RowData>> entry: entryRowDataMap.entrySet()) {
            List<RowData> rowDatas = entry.getValue();
            for (RowData rowData: rowDatas) {
                // Every element of an entry list is graphized and, when inserting, linked with the
                // same edge pair, labelled with the list's key in one direction and the entity
                // name in the other.
                Vertex refVertex = graphize(rowData, schemaId, graphizeSchemaLogId, null, totalCount, false, isUpdate);
                if(isUpdate){
                    continue;
                }

                // edge
                // mainEntity <-- road -- address
                addE(entry.getKey(), dataVertex, refVertex, Collections.emptyMap(), Collections.emptySet());

                // address <-- main -- mainEntity
                addE(entityName, refVertex, dataVertex, Collections.emptyMap(), Collections.emptySet());
            }
        }

        // Without a main-entity config these values stay null or zero, and the detail log below is
        // still updated with count 1 for this row, nested rows included.
        String incFieldName = null;
        String incValue = null;
        long incValueLong = 0L;
        if(mainEntityConfig != null){
            incFieldName = mainEntityConfig.getIncFieldDisplayName();
            String incField = mainEntityConfig.getIncField();

            if(isMainEntity){

                // Only a Timestamp value sets the incremental value. Any other type leaves
                // incValue null, but the row id is still inserted into the PK temp table.
                Object incValueObj = row.get(incField);
                if (incValueObj instanceof Timestamp) {
                    Timestamp timestamp = (Timestamp) incValueObj;
                    long time = timestamp.getTime();
                    // incValueLong starts at 0 in every call, so this check passes for any
                    // timestamp after the epoch.
                    if(time > incValueLong ){
                        incValueLong = time;
                        //取时区
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        dateformat.setTimeZone(KDDateUtils.getTimeZone());
                        // The timestamp is formatted with millisecond precision in the time zone
                        // from KDDateUtils, not in the JVM default zone.
                        incValue = dateformat.format(new Date(incValueLong));
                    }
                }
                //插入临时表
                PKTempTableUtils.insertPks(mainEntityConfig.getPkTempTable(), Collections.singletonList(row.getId()));

            }
        }
        //更新订阅明细日志：已处理的记录数
        graphizeLogService.updateEntityDetailLog(graphizeSchemaLogId,entityName, incFieldName, incValue,totalCount,1);

        return dataVertex;
    }

    @Override
    public void checkAndUnGraphizeDeleted(long schemaId, String entityName, EntityConfig entityConfig) {
        // Reads the temp table in batches until a query returns an empty list, then stops.
        boolean isContinue = true;
        long lastMaxId =0L;

        do{
            List<Long> pkList = PKTempTableUtils.queryPkList(entityConfig.getPkTempTable(),lastMaxId);
            if(CollectionUtils.isNotEmpty(pkList)){
                // The last key of each batch, taken before deduplication, is passed as lastMaxId
                // to the next query.
                lastMaxId = pkList.get(pkList.size()-1);
                //去重
                pkList = pkList.stream().distinct().collect(Collectors.toList());
                // Only the deduplicated keys are sent to the source entity, narrowed further by
                // the entity config's filter when it gives one.
                QFilter idFilter = new QFilter("id", "in", pkList);
                QFilter configFilter = entityConfig.toFilter(entityName, null);
                if(configFilter != null){
                    idFilter.and(configFilter);
                }
                DynamicObjectCollection entityDataDoc =
                        QueryServiceHelper.query(entityName, "id", idFilter.toArray());
                List<Long> existPkList = entityDataDoc.stream().map(entityDataDo ->
                                entityDataDo.getLong("id"))
                        .collect(Collectors.toList());
                //比较
                List<Long> deletedPkList = (List<Long>) CollectionUtils.removeAll(pkList, existPkList);
                // Keys not returned by the query are treated as deleted. For pkList [1, 2, 3] and
                // existPkList [1, 3], only 2 is deleted.
                if(CollectionUtils.isNotEmpty(deletedPkList)){
                    deletedPkList.forEach(pk -> {
                        // Each deleted key's vertex is found by schema id, key and entity name,
                        // then removed through deleteV so the collector forgets it too.
                        Vertex v = getStore().getV(schemaId, pk, entityName);
                        deleteV(v.id());
                    });
                    //删除已处理的
                    PKTempTableUtils.deletePks(entityConfig.getPkTempTable(),deletedPkList);
                }
            }else{
                // Keys that still exist stay in the temp table; only the deleted ones are removed
                // from it above.
                isContinue = false;
            }
        }while (isContinue);
    }
}
