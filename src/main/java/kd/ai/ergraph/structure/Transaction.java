package kd.ai.ergraph.structure;

/**
 * support Transaction
 */
public interface Transaction extends AutoCloseable {
    /**
     * commit transaction
     */
    void commit();

    /**
     * rollback transaction
     */
    void rollback();

    /**
     * override AutoCloseable to without Exception
     */
    @Override
    void close();
}
