// Stands in for the platform vector database id field, named "_id".
package kd.ai.vdb.objects;

public class IdFieldMeta extends FieldMeta {

    public IdFieldMeta() {
        super("_id");
    }
}
