// Stands in for the platform's form metadata: a host form of the host data, with the number of the
// app it belongs to ("app").
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, JSONObject meta) {
        super(name, meta);
    }

    public String getAppId() {
        return meta.getString("app");
    }
}
