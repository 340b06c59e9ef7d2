package kd.ai.ergraph.store.embedding;

import java.util.List;

import kd.ai.ergraph.conf.Configuration;

/**
 * Provides text embedding generation capabilities for a specific ER graph schema.
 * Each schema may have its own embedding model configuration.
 */
public interface EmbeddingModel {

    /**
     * Retrieves an embedding model instance configured for the given schema.
     * The actual model type and parameters are determined by schema-specific configuration.
     *
     * @param schemaId the unique identifier of the ER graph schema
     * @return an {@link EmbeddingModel} instance ready for embedding operations
     */
    static EmbeddingModel getInstance(long schemaId) {
        // Resolution is left entirely to Configuration. Both vector stores size their vector field
        // from dimension(), so a schema's model must keep the dimension its collection was created
        // with.
        return Configuration.getEmbeddingModel(schemaId);
    }

    /**
     * Generates an embedding vector for the given text input.
     *
     * @param input the text to embed
     * @return a list of floating-point numbers representing the embedding vector
     */
    List<Double> embed(String input);

    /**
     * Generates embedding vectors for multiple text inputs in a single batch operation.
     *
     * @param inputs list of text strings to embed
     * @return list of embedding vectors
     */
    List<List<Double>> batchEmbed(List<String> inputs);
    
    /**
     * Returns the dimensionality of embedding vectors produced by this model.
     *
     * @return the number of elements in each embedding vector
     */
    int dimension();
}
