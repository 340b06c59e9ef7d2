// Stands in for the platform vector database result set: rows of values (layout given by the call).
package kd.ai.vdb.objects;

public class CollectionData {

    private final Object[][] data;

    public CollectionData(Object[][] data) {
        this.data = data;
    }

    public Object[][] getData() {
        return data;
    }
}
