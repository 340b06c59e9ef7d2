/*
 * Runs SQL for one schema on the aidb route through the platform DB helper, with query results
 * mapped by a ResultHandler, plus helpers for IN placeholders and for value types. transaction()
 * opens a transaction that later statements on this thread join until it is closed. The store
 * keeps the current transaction, so close() can finish one left open. schemaId is only stored and
 * exposed here; the shown statements do not use it.
 */
package kd.ai.ergraph.store;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.structure.Transaction;
import kd.ai.ergraph.utils.SQLUtil;
import kd.ai.ergraph.utils.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * SQL access of one schema's store on route aidb. Statements run with their own connection,
 * or on the connection of the open transaction.
 */
public class DBStore implements AutoCloseable {
    // 数据中心
    public static final String DBKEY_AIDB = "aidb";
    private static final DBRoute ROUTE = DBRoute.of(DBKEY_AIDB);
    protected final long schemaId;
    private Transaction tx;

    public DBStore(long schemaId) {
        this.schemaId = schemaId;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public <T> T query(ResultHandler<T> handler, String sql, Object... params) {
        return DB.query(ROUTE, sql, params, handler);
    }

    public boolean exists(String sql, Object... params) {
        // With ResultSet::next as the handler, the result is true as soon as the query returns at
        // least one row.
        return query(ResultSet::next, sql, params);
    }

    public void execute(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /**
     * One "?" per parameter, comma separated, for an IN list.
     */
    public String questionParameterString(int count) {
        // For a count of 3 the result is "?,?,?". For 0 it is empty.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    public Tuple<DataType, String> getFieldInfo(Object value) {
        return SQLUtil.getFieldInfo(value);
    }

    public String getFieldName(DataType dataType) {
        return SQLUtil.getFieldName(dataType);
    }

    /**
     * Statements of this thread join the transaction until it is closed. commit and rollback end
     * the work done so far and keep the transaction open; close commits what is left.
     */
    public Transaction transaction() {
        Connection conn = DB.beginTransaction(ROUTE);
        // tx always points to the newest transaction. Opening a second one replaces it, so closing
        // the earlier one afterwards does nothing.
        tx = new Transaction() {
            @Override
            public void commit() {
                try {
                    conn.commit();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void rollback() {
                try {
                    conn.rollback();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void close() {
                // The identity check makes close act only once. The first call clears tx, and a
                // repeated call, or a call on a transaction that was replaced, neither commits nor
                // ends the route's transaction.
                if (tx == this) {
                    tx = null;
                    // Committing before endTransaction keeps, on a normal close, all work that was
                    // not rolled back.
                    commit();
                    DB.endTransaction(ROUTE);
                }
            }
        };
        return tx;
    }

    /**
     * Closes the transaction left open.
     */
    @Override
    public void close() throws Exception {
        if (tx != null) {
            tx.close();
        }
    }
}
