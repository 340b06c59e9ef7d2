// Stands in for the platform's record loading service: whole records (with their entries) of the
// host's records; the field lists are not needed to read them.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String formId) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(formId));
    }

    public static DynamicObject loadSingle(Object pk, String formId) {
        return loadSingleFromCache(formId, "id", new QFilter("id", "=", pk).toArray());
    }

    /**
     * The field list is ignored and the whole record loads, whereas the platform loads only the
     * listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String formId, String fields) {
        return loadSingle(pk, formId);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String formId, String fields, QFilter[] filters) {
        List<DynamicObject> list = HostRecords.load(formId, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject[] load(String formId, String fields, QFilter[] filters) {
        return HostRecords.load(formId, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String formId, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        HostRecords.load(formId, filters).forEach(obj -> map.put(obj.getPkValue(), obj));
        return map;
    }
}
