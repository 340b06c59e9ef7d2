// Stands in for the platform vector database full-text field.
package kd.ai.vdb.objects;

public class TextFieldMeta extends FieldMeta {

    public TextFieldMeta(String name) {
        super(name);
    }
}
