/*
 * Produces text embeddings by calling the SDK embedding service with a fixed model number and
 * vector length, sending one text per request and converting the returned floats to doubles.
 */
package kd.ai.ergraph.store.embedding.bos.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.ergraph.store.embedding.EmbeddingModel;
import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.embedding.EmbeddingRequest;
import kd.ai.sdk.model.embedding.EmbeddingResponse;

import org.apache.commons.lang3.StringUtils;

public final class BOSAIEmbeddingModel implements EmbeddingModel {

    /**
     * Each model instance creates and keeps its own SDK client for all of its calls.
     */
    private final SDKClient client = SDKClient.create();
    private final String modelNumber;
    private final int dimension;

    public BOSAIEmbeddingModel(String modelNumber, int dimension) {
        this.modelNumber = modelNumber;
        this.dimension = dimension;
    }
    @Override
    public List<Double> embed(String input) {
        // StringUtils.isEmpty is true for both null and "", so such input returns an empty mutable
        // list with no service call; ESVDBImpl.add takes an empty vector as nothing to store.
        if (StringUtils.isEmpty(input)) {
            return new ArrayList<>();
        }

        // The request asks for cosine-metric vectors of the configured dimension for exactly one
        // input.
        EmbeddingRequest request = EmbeddingRequest.builder()
                .model(modelNumber)
                .metricType(EmbeddingRequest.VectorMetricType.COSINE)
                .dimensions(dimension)
                .inputs(Collections.singletonList(input))
                .build();

        EmbeddingResponse response = client.getEmbeddingService().createEmbedding(request);
        // Only the first data entry is read, which matches the single input sent.
        List<Float> vector = response.getData().get(0).getEmbedding();
        return vector.stream().map(Float::doubleValue).collect(Collectors.toList());
    }
    
	@Override
	public List<List<Double>> batchEmbed(final List<String> inputs) {
        return Collections.emptyList();
	}

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public String toString() {
        return "BOSAIEmbeddingModel{" +
                "modelNumber='" + modelNumber + '\'' +
                ", dimension=" + dimension +
                '}';
    }

}
