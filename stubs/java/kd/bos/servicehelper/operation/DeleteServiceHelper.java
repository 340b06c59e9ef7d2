// Stands in for the platform's delete service: removes the host's records that meet the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostRecords;

public final class DeleteServiceHelper {
    public static void delete(String formId, QFilter[] filters) {
        HostRecords.delete(formId, filters);
    }
}
