// Stands in for the platform vector database field definition. The in-memory store keeps values as
// inserted, so only the name is kept.
package kd.ai.vdb.objects;

public class FieldMeta {

    private final String name;

    FieldMeta(String name) {
        this.name = name;
    }

    public static FieldMeta string(String name, int maxLength) {
        return new FieldMeta(name);
    }
}
