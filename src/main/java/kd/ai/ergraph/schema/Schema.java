/*
 * Wraps the aggregate root entity and serves the whole reference tree under it. It gives pretty
 * JSON for prompts and configuration, plus lookup tables of entities by name and attributes by
 * "entity.attribute" key. Both tables are built on first use and are not rebuilt if the tree
 * changes later. from parses a schema JSON string whose aggregateRoot object becomes the root.
 */
package kd.ai.ergraph.schema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ergraph.utils.JsonUtil;

/**
 * ER-Graph图结构定义
 */
public final class Schema extends Meta {
    private Entity aggregateRoot;   //聚合根

    private transient Map<String, Attribute> epMap;     //实体属性映射表
    private transient Map<String, Entity> entityMap;    //实体映射表

    public Entity getAggregateRoot() {
        return aggregateRoot;
    }

    public void setAggregateRoot(Entity aggregateRoot) {
        this.aggregateRoot = aggregateRoot;
    }

    /**
     * 生成提示词中使用的参考模式定义JSON串
     */
    public String toPromptString() {
        return JsonUtil.toJSONStringPretty(aggregateRoot.toPromptMap());
    }

    /**
     * 转成配置用的JSONString
     */
    public String toConfString() {
        return JsonUtil.toJSONStringPretty(aggregateRoot.toConfMap());
    }

    /**
     * 返回缓存的不可修改实体映射表，避免每次都重复收集操作
     */
    public Map<String, Entity> getEntityMap() {
        if (entityMap == null) {
            Map<String, Entity> map = new HashMap<>();
            collectEntity(aggregateRoot, map);
            entityMap = Collections.unmodifiableMap(map);
        }
        return entityMap;
    }

    private void collectEntity(Entity entity, Map<String, Entity> map) {
        // put returns null only for a name not seen before, so each name is walked once and
        // repeated or cyclic references stop. A second entity with the same name replaces the map
        // entry, but its references are not walked.
        if (map.put(entity.getName(), entity) == null) {
            for (Attribute attribute : entity.getAttributes()) {
                if (attribute instanceof RefEntityAttribute) {
                    collectEntity(((RefEntityAttribute) attribute).getRefEntity(), map);
                }
            }
        }
    }

    /**
     * 根据实体名称，返回一个属性。该属性可能位于子孙实体里
     *
     * @param entity   实体名称
     * @param property 属性名称
     */
    public Attribute getAttribute(String entity, String property) {
        // Example: entity "order" and property "amount" look up "order.amount". Keys use entity
        // names, so attributes of nested entities are found directly without naming their path.
        String key = entity + '.' + property;
        if (epMap == null) {
            Map<String, Attribute> map = new HashMap<>();
            collectAttribute(aggregateRoot, map);
            epMap = map;
        }
        return epMap.get(key);
    }

    private void collectAttribute(Entity entity, Map<String, Attribute> map) {
        String name = entity.getName();
        for (Attribute attribute : entity.getAttributes()) {
            // Unlike collectEntity there is no visited check, so each reference is walked again
            // and a repeated key keeps the attribute seen last.
            map.put(name + '.' + attribute.getName(), attribute);
            if (attribute instanceof RefEntityAttribute) {
                collectAttribute(((RefEntityAttribute) attribute).getRefEntity(), map);
            }
        }
    }

    @Override
    public String toString() {
        return "Schema{" +
                "id=" + super.getId() +
                ", aggregateRoot=" + getAggregateRoot().getName() +
                '}';
    }


    public static Schema from(String schemaTag) {
        Schema schema = new Schema();
        JSONObject json = JSON.parseObject(schemaTag);
        JSONObject aggregateRootJson = json.getJSONObject("aggregateRoot");
        Entity aggregateRoot = Entity.from(aggregateRootJson);
        schema.setAggregateRoot(aggregateRoot);
        return schema;
    }
}
