/*
 * Holds one entity of the schema: its table, primary key field and attributes keyed by name. It
 * also holds the parent link and join fields that tell an entry entity from a main entity. It
 * renders itself for prompts with graphized attributes only, and for configuration with all
 * attributes. The names of vectorized attributes are cached on first use. from builds an entity
 * from JSON, recursing through Attribute.from into referenced entities.
 */
package kd.ai.ergraph.schema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 实体
 */
public final class Entity extends Meta {
    private String table;                       //表名
    /**
     * Keyed by attribute name; adding an attribute with an existing name replaces the earlier one.
     */
    private final Map<String, Attribute> attrMap = new HashMap<>(); //属性列表
    private final Entity parent;                //父实体，如果为null表示是主实体、否则表示是分录实体

    /**
     * Shared by every entity, so RowData ids are always stored under "id" whatever pkField says.
     */
    private static final String pk = "id";      //主键字段名
    private String pkField = "fid";  //实体的ID字段名

    private final String joinField;         //分录实体特有，主实体的连接字段
    private final String parentField;       //分录实体特有，分录实体的父级字段

    /**
     * Computed once on first use; attributes added afterwards are not reflected.
     */
    private transient Set<String> vectorizePropertySet;    //需要进行向量化的属性


    public Entity() {
        this(null, null, null);
    }

    /**
     * Only this constructor sets parent, joinField and parentField; the no-arg form and from
     * always produce a main entity.
     */
    public Entity(Entity parent, String joinField, String parentField) {
        this.joinField = joinField;
        this.parentField = parentField;
        this.parent = parent;
    }

    public Collection<Attribute> getAttributes() {
        return Collections.unmodifiableCollection(attrMap.values());
    }

    public void addAttribute(Attribute attribute) {
        attrMap.put(attribute.getName(), attribute);
    }

    public Attribute getAttribute(String name) {
        return attrMap.get(name);
    }

    public Entity getParent() {
        return parent;  //主实体的parent为null
    }

    public boolean isEntry() {
        return (parent != null);
    }

    public String getPk() {
        return pk;  //所有实体的主键字段均为：id
    }

    public String getPkField() {
        return pkField;    //实体的主键字段名，默认为：fid
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public String getJoinField() {
        return joinField;   //分录实体特有，主实体的连接字段
    }

    public String getParentField() {
        return parentField; //分录实体特有，分录实体的父级字段
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public Map<String, Object> toPromptMap() {
        Map<String, Object> map = super.toPromptMap();
        Map<String, Object> amap = new HashMap<>();
        for (Map.Entry<String, Attribute> entry : attrMap.entrySet()) {
            // Attributes not shown on the graph are left out of the prompt; the rest are nested
            // under "attributes".
            if (entry.getValue().isGraphize()) {
                amap.put(entry.getKey(), entry.getValue().toPromptMap());
            }
        }
        map.put("attributes", amap);
        return map;
    }

    @Override
    public Map<String, Object> toConfMap() {
        Map<String, Object> map = super.toConfMap();
        Map<String, Object> amap = new HashMap<>(10);
        for (Map.Entry<String, Attribute> entry : attrMap.entrySet()) {
            amap.put(entry.getKey(), entry.getValue().toConfMap());
        }
        map.put("attributes", amap);
        return map;
    }

    public Set<String> getVectorizePropertySet() {
        if (vectorizePropertySet == null) {
            Set<String> set = new HashSet<>(32);
            for (Map.Entry<String, Attribute> entry : attrMap.entrySet()) {
                if (entry.getValue().isVectorize()) {
                    set.add(entry.getKey());
                }
            }
            vectorizePropertySet = Collections.unmodifiableSet(set);
        }
        return vectorizePropertySet;
    }

    /**
     * Reads only name, title, desc and the attributes array, so table, pkField and parent keep
     * their defaults. A missing attributes array makes the loop throw NullPointerException.
     */
    public static Entity from(JSONObject entityJson) {
        Entity entity = new Entity();
        entity.setName(entityJson.getString("name"));
        entity.setTitle(entityJson.getString("title"));
        entity.setDesc(entityJson.getString("desc"));
        JSONArray attributesJson = entityJson.getJSONArray("attributes");
        for (Object obj : attributesJson) {
            JSONObject attributeJson = (JSONObject) obj;
            Attribute attribute = Attribute.from(attributeJson);
            entity.addAttribute(attribute);
        }
        return entity;
    }
}
