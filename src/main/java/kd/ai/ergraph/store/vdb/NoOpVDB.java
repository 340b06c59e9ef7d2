package kd.ai.ergraph.store.vdb;

import java.util.Collections;
import java.util.List;

import kd.ai.ergraph.store.vdb.milvus.Record;

/**
 * Does nothing for each VDB call: writes, drop and close are ignored, query returns an empty list
 * and getById returns null.
 */
final class NoOpVDB implements VDB {

    /**
     * One shared instance; the private constructor blocks others.
     */
    static final NoOpVDB INSTANCE = new NoOpVDB();

    private NoOpVDB() {}

    @Override
    public void add(long id, String text, String label) {
    }

    @Override
    public List<String> query(final int topK, final String text, final String... labels) {
        return Collections.emptyList();
    }

    @Override
    public Record getById(final long id) {
        return null;
    }

    @Override
	public void drop() {
	}

    @Override
    public void close() {
    }

}
