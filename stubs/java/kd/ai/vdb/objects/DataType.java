// Stands in for the platform vector database element types.
package kd.ai.vdb.objects;

public enum DataType {
    DOUBLE
}
