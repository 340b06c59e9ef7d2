// Stands in for the platform vector database vector field; element type and dimension are not
// enforced by the in-memory store.
package kd.ai.vdb.objects;

public class VectorFieldMeta extends FieldMeta {

    public VectorFieldMeta(String name, DataType type, int dimension) {
        super(name);
    }
}
