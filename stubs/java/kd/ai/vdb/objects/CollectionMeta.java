// Stands in for the platform vector database collection definition: its name and fields.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionMeta {

    private String name;
    private final List<FieldMeta> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        fields.add(field);
    }
}
