package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the platform's result set reader passed to {@link DB#query}.
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws SQLException;
}
