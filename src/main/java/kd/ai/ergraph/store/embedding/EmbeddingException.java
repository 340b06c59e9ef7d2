package kd.ai.ergraph.store.embedding;

/**
 * Base class for exceptions thrown by {@link EmbeddingModel} implementations.
 * Used when embedding generation fails due to model errors, input issues, or unexpected conditions.
 */
public class EmbeddingException extends RuntimeException{
    /**
     * Constructs a new embedding exception with the specified detail message.
     *
     * @param message the detail message (see {@link Exception#getMessage()})
     */
    public EmbeddingException(String message) {
        // Unchecked, so embedding failures pass through callers without throws clauses. All three
        // constructors only forward their arguments to RuntimeException.
        super(message);
    }

    /**
     * Constructs a new embedding exception with the specified cause.
     *
     * @param cause the cause (see {@link Exception#getCause()}); may be {@code null}
     */
    public EmbeddingException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new embedding exception with the specified detail message and cause.
     *
     * @param message the detail message (see {@link Exception#getMessage()})
     * @param cause   the cause (see {@link Exception#getCause()}); may be {@code null}
     */
    public EmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }
}
