/*
 * Functional callback that turns a JDBC ResultSet into one value of type T.
 */
package kd.ai.ergraph.store;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.ResultSetHandler;

@FunctionalInterface
public interface ResultHandler<T> extends ResultSetHandler<T> {
    T handle(ResultSet rs) throws SQLException;
}
