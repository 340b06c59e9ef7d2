// Stands in for the platform's business record: the field values of one record or entry row. A
// reference field holds the referenced id (getDynamicObject loads that record), an entry a
// DynamicObjectCollection, the primary key the field "id".
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /**
     * The field values by name, for the record store and the serializers (JSON of a record).
     */
    @JsonValue
    public Map<String, Object> values() {
        return values;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = values.get(name);
        return v == null ? 0L : TypeUtils.castToLong(v);
    }

    public int getInt(String name) {
        Object v = values.get(name);
        return v == null ? 0 : TypeUtils.castToInt(v);
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v != null && TypeUtils.castToBoolean(v);
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(values.get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String refForm = type.getRef(name);
        return refForm == null ? null : BusinessDataServiceHelper.loadSingle(v, refForm);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(type.getEntry(k)));
    }
}
