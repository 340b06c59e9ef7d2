// Stands in for the platform AI SDK embedding response: one vector per input, in input order.
package kd.ai.sdk.model.embedding;

import java.util.List;

public class EmbeddingResponse {

    private final List<Embedding> data;

    public EmbeddingResponse(List<Embedding> data) {
        this.data = data;
    }

    public List<Embedding> getData() {
        return data;
    }

    public static class Embedding {
        private final List<Float> embedding;

        public Embedding(List<Float> embedding) {
            this.embedding = embedding;
        }

        public List<Float> getEmbedding() {
            return embedding;
        }
    }
}
