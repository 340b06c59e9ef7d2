// Stands in for the platform's save service: inserts or updates the host's records in memory.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.HostRecords;

public final class SaveServiceHelper {
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            HostRecords.save(obj);
        }
    }
}
