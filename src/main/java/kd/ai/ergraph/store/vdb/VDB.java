package kd.ai.ergraph.store.vdb;

import java.util.List;

import kd.ai.ergraph.store.vdb.milvus.Record;

/**
 * Interface for Vector Database (VDB) operations.
 * Vector DBs store embeddings of text for semantic similarity search.
 * This abstraction allows switching between different vector DB implementations
 * while maintaining a unified API.
 */
public interface VDB extends AutoCloseable {
    /**
     * Get VDB instance for the given schema
     *
     * @param schemaId the ER graph schema ID
     */
    static VDB getInstance(long schemaId) {

        // Always returns a fresh ESVDBImpl on each call, which resolves the schema's embedding
        // model. The caller owns the instance and must close it.
        return new ESVDBImpl(schemaId);
    }
    /**
     * Add a text entry to the vector database.
     * The text will be embedded and stored with associated metadata.
     *
     * @param id     unique identifier for the entry (e.g., entity/relation/attribute ID)
     * @param text   the text content to embed and store
     * @param label  category label for filtering
     */
    void add(long id, String text, String label);

    /**
     * Query the vector database for the most similar entries.
     *
     * @param text    the query text
     * @param topK    number of top results to return
     * @param labels  filters results to only those with matching labels
     * @return list of the most similar text entries
     */
    List<String> query(int topK, String text, String... labels);

    /**
     * Retrieve a specific entry by its ID.
     * Used to fetch the actual text content and metadata for a entity/relation/attribute.
     *
     * @param id  the unique identifier of the entry
     * @return the full record, or null if not found
     */
    Record getById(long id);

    /**
     * Drops the underlying vector collection associated with this store.
     * <p>
     * This operation permanently deletes the collection and all its vector data.
     *
     * @throws RuntimeException if the drop operation fails
     */
    void drop();

    /**
     * Redeclared without a checked exception, so try-with-resources needs no catch clause.
     */
    @Override
    void close();
}
