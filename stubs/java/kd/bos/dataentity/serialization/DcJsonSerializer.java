// Stands in for the platform's JSON serializer of records: the same JSON as SerializationUtils.
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    public String serializeToString(Object obj, Object option) {
        return SerializationUtils.toJsonString(obj);
    }
}
