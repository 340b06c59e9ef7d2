/*
 * Base for attributes that point to another entity, nesting that entity under "ref" in both prompt
 * and configuration maps.
 */
package kd.ai.ergraph.schema;

import java.util.Map;

/**
 * 拥有一个实体引用的属性
 */
public abstract class RefEntityAttribute extends Attribute {
    private Entity refEntity;

    protected RefEntityAttribute(DataType dataType) {
        setDataType(dataType);
    }

    public Entity getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(Entity refEntity) {
        this.refEntity = refEntity;
    }

    @Override
    public Map<String, Object> toPromptMap() {
        Map<String, Object> map = super.toPromptMap();
        // refEntity must be set before rendering; the whole referenced entity is rendered
        // recursively.
        map.put("ref", refEntity.toPromptMap());
        return map;
    }

    @Override
    public Map<String, Object> toConfMap() {
        Map<String, Object> map = super.toConfMap();
        map.put("ref", refEntity.toConfMap());
        return map;
    }
}
