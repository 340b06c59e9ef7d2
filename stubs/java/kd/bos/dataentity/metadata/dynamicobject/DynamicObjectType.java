// Stands in for the platform's record type: a form (or entry) name with its field metadata from the
// host data ("refs", "dates", "entries"; see HostRecords).
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {
    private final String name;
    protected final JSONObject meta;

    public DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /**
     * The form a reference field points to, or null when the field is no reference.
     */
    public String getRef(String field) {
        JSONObject refs = meta.getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    /**
     * The row type of an entry field, or null when the field is no entry.
     */
    public DynamicObjectType getEntry(String field) {
        JSONObject entries = meta.getJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.getJSONObject(field);
        return entry == null ? null : new DynamicObjectType(field, entry);
    }

    public boolean isDate(String field) {
        JSONArray dates = meta.getJSONArray("dates");
        return dates != null && dates.contains(field);
    }
}
