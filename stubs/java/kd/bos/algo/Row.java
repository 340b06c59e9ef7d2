// Stands in for the platform's result set row: the selected field values of one flat row.
package kd.bos.algo;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        return TypeUtils.castToLong(values.get(name));
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Boolean getBoolean(String name) {
        return TypeUtils.castToBoolean(values.get(name));
    }

    public Date getDate(String name) {
        return values.getDate(name);
    }
}
