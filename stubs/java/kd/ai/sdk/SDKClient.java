// Stands in for the platform AI SDK client: embeddings only, computed locally from hashed character n-grams.
package kd.ai.sdk;

import java.util.ArrayList;
import java.util.List;

import kd.ai.sdk.model.embedding.EmbeddingRequest;
import kd.ai.sdk.model.embedding.EmbeddingResponse;

public class SDKClient {

    private final EmbeddingService embeddingService = new EmbeddingService();

    public static SDKClient create() {
        return new SDKClient();
    }

    public EmbeddingService getEmbeddingService() {
        return embeddingService;
    }

    /**
     * Every model number is served the same way: the unigrams, bigrams and trigrams of the lower-cased
     * text (by code point, so Chinese works too) are hashed into a vector of the requested dimension,
     * which is then scaled to unit length. Deterministic.
     */
    public static class EmbeddingService {

        public EmbeddingResponse createEmbedding(EmbeddingRequest request) {
            List<EmbeddingResponse.Embedding> data = new ArrayList<>();
            for (String input : request.getInputs()) {
                data.add(new EmbeddingResponse.Embedding(embed(input, request.getDimensions())));
            }
            return new EmbeddingResponse(data);
        }

        private static List<Float> embed(String text, int dimension) {
            int[] cps = text.toLowerCase().codePoints().toArray();
            double[] v = new double[dimension];
            for (int n = 1; n <= 3; n++) {
                for (int i = 0; i + n <= cps.length; i++) {
                    int h = new String(cps, i, n).hashCode() * 0x9E3779B1;
                    v[Math.floorMod(h ^ (h >>> 16), dimension)] += 1;
                }
            }
            double norm = 0;
            for (double x : v) {
                norm += x * x;
            }
            norm = Math.sqrt(norm);
            List<Float> ret = new ArrayList<>(dimension);
            for (double x : v) {
                ret.add((float) (norm == 0 ? 0 : x / norm));
            }
            return ret;
        }
    }
}
