/*
 * Immutable result of a vector search, holding a row's id, text, label and similarity score.
 */
package kd.ai.ergraph.store.vdb.milvus;

public class SearchResult {
    private final long id;
    private final String text;
    private final String label;
    private final float score;

    public SearchResult(long id, String text, String label, float score) {
        this.id = id;
        this.text = text;
        this.label = label;
        this.score = score;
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

    public float getScore() {
        return score;
    }

    @Override
    public String toString() {
        // The label is printed under the name "Type", and the score is rounded to four decimals,
        // so 0.87654f prints as 0.8765.
        return String.format("ID: %d, Text: %s, Type: %s, Score: %.4f",
                id, text, label, score);
    }
}
