// Stands in for the platform's query service: flat rows of the selected fields of the host's
// records (see HostRecords.query).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    public static DynamicObjectCollection query(String formId, String fields, QFilter[] filters) {
        return query(formId, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String formId, String fields, QFilter[] filters, String orderBys, int top) {
        return HostRecords.query(formId, fields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String formId, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(formId, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
