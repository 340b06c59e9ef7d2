/*
 * Immutable holder for one vector-store row: an id, its text, a label and the embedding vector,
 * exposed only through getters.
 */
package kd.ai.ergraph.store.vdb.milvus;

import java.util.List;

public class Record {
    private final long id;
    private final String text;
    private final String label;
    private final List<Float> vector;

    public Record(long id, String text, String label, List<Float> vector) {
        this.id = id;
        this.text = text;
        this.label = label;
        this.vector = vector;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public List<Float> getVector() {
        return vector;
    }

    @Override
    public String toString() {
        // Prints at most the first five vector components and always appends "...", so a 3-element
        // vector shows all three values and still ends in "...".
        return String.format("ID: %d, Text: %s, Label: %s, Vector: %s",
                id, text, label, vector.subList(0, Math.min(5, vector.size())) + "...");
    }
}
