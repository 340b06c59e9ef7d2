// Stands in for the platform's business database: the records of the host forms, read from HostData
// on first use (again after HostData.load) and changed in memory by saves and deletes. Host data
// layout: "forms": {formId: {"app": app number, "refs": {field: referenced formId}, "dates":
// [fields], "entries": {entry: {"refs", "dates", "entries" as above}}, "codeRule": number prefix,
// "records": [{"id": long, field: value, entry: [{"id": long, ...}]}]}}; a reference holds the
// referenced id, a date an ISO text (read as Timestamp). "apps": {app number: app id}.
// "permissions": {userId: {"usableEntities": [{cloud, "children": [{app, "children": [{"id":
// formId}]}]}], "fieldRules": {formId: [fields not readable]}, "dataRules": {formId: {"field",
// "op", "value"}}}}.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class HostRecords {
    private static JSONObject source;
    private static final Map<String, List<DynamicObject>> FORMS = new HashMap<>();

    private static List<DynamicObject> of(String formId) {
        JSONObject root = HostData.get();
        if (root != source) {
            source = root;
            FORMS.clear();
        }
        return FORMS.computeIfAbsent(formId, id -> {
            List<DynamicObject> list = new ArrayList<>();
            JSONObject form = root.getJSONObject("forms").getJSONObject(id);
            JSONArray records = form == null ? null : form.getJSONArray("records");
            if (records != null) {
                DynamicObjectType type = MetadataServiceHelper.getDataEntityType(id);
                records.forEach(r -> list.add(read(type, (JSONObject) r)));
            }
            return list;
        });
    }

    private static DynamicObject read(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((k, v) -> {
            DynamicObjectType entry = type.getEntry(k);
            if (entry != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                ((JSONArray) v).forEach(r -> rows.add(read(entry, (JSONObject) r)));
            } else if (v != null && ("id".equals(k) || type.getRef(k) != null)) {
                obj.set(k, TypeUtils.castToLong(v));
            } else if (v != null && type.isDate(k)) {
                obj.set(k, new Timestamp(TypeUtils.castToDate(v).getTime()));
            } else {
                obj.set(k, v);
            }
        });
        return obj;
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
                copy.set(k, rows);
            } else {
                copy.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return copy;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies of the whole records of the form that meet the filters.
     */
    public static synchronized List<DynamicObject> load(String formId, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject record : of(formId)) {
            if (matches(record, filters)) {
                list.add(copy(record));
            }
        }
        return list;
    }

    /**
     * Flat rows of the selected fields ("a.b" reads through a reference or entry). When a selected
     * or ordering field is in an entry, there is one row per entry row (one with empty entry fields
     * for a record without rows). top &lt;= 0 means all rows.
     */
    public static synchronized DynamicObjectCollection query(String formId, String fields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(formId);
        List<String> selects = new ArrayList<>();
        for (String f : fields.split(",")) {
            selects.add(f.trim());
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBys != null && !orderBys.isBlank()) {
            for (String o : orderBys.split(",")) {
                orders.add(o.trim().split("\\s+"));
            }
        }
        String entry = null;
        List<String> named = new ArrayList<>(selects);
        orders.forEach(o -> named.add(o[0]));
        for (String f : named) {
            int p = f.indexOf('.');
            if (entry == null && p > 0 && type.getEntry(f.substring(0, p)) != null) {
                entry = f.substring(0, p);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : of(formId)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(record) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.singletonList((DynamicObject) null) : entryRows) {
                DynamicObject row = record;
                if (entry != null) {
                    row = new DynamicObject(type);
                    row.values().putAll(record.values());
                    row.set(entry, entryRow);
                }
                if (matches(row, filters)) {
                    rows.add(row);
                }
            }
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String[] o : orders) {
            Comparator<DynamicObject> c = (a, b) -> compare(value(a, o[0]), value(b, o[0]));
            order = order.thenComparing(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        rows.sort(order);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(formId, new JSONObject()));
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() == top) {
                break;
            }
            DynamicObject out = result.addNew();
            selects.forEach(f -> out.set(f, value(row, f)));
        }
        return result;
    }

    /**
     * Saves a copy of the record (references kept as ids), replacing the stored one with its id;
     * the record and its entry rows without an id get a new one.
     */
    public static synchronized void save(DynamicObject obj) {
        newIds(obj);
        List<DynamicObject> records = of(obj.getDataEntityType().getName());
        for (int i = 0; i < records.size(); i++) {
            if (compare(records.get(i).getPkValue(), obj.getPkValue()) == 0) {
                records.set(i, copy(obj));
                return;
            }
        }
        records.add(copy(obj));
    }

    private static void newIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(HostRecords::newIds);
            }
        }
    }

    public static synchronized void delete(String formId, QFilter[] filters) {
        of(formId).removeIf(record -> matches(record, filters));
    }

    /**
     * The value of a field of a record or flat row; "a.b" reads b of the record referenced by a, or
     * of entry a (then a list, one value per entry row). A reference gives its id.
     */
    public static Object value(DynamicObject obj, String path) {
        int p = path.indexOf('.');
        Object v = obj.get(p < 0 ? path : path.substring(0, p));
        if (p < 0) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        String rest = path.substring(p + 1);
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> list.add(value(r, rest)));
            return list;
        }
        DynamicObject ref = obj.getDynamicObject(path.substring(0, p));
        return ref == null ? null : value(ref, rest);
    }

    /**
     * Compares two field values: as numbers when one is a number, as dates when one is a date, as
     * booleans when one is a boolean, else as text; null comes first.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            return TypeUtils.castToBigDecimal(a).compareTo(TypeUtils.castToBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(TypeUtils.castToDate(a).getTime(), TypeUtils.castToDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(TypeUtils.castToBoolean(a), TypeUtils.castToBoolean(b));
        }
        return a.toString().compareTo(b.toString());
    }
}
