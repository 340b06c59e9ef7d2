// Stands in for the platform's serialization binder. Every field of a record here is stored, so
// there is nothing for it to choose.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
