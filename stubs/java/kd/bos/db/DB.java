package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's SQL access: plain JDBC on the database named by the setting
 * {@code aidb.url} (default H2 in memory, SQL Server mode), which serves every route. The graph
 * DDL is applied on first use. A transaction opened by {@link #beginTransaction} binds its
 * connection to the thread, and the calls in between run on it; otherwise each call has its own
 * connection. The few statements of the platform's dialect that H2 refuses are rewritten here.
 */
public final class DB {
    private static final String URL = System.getProperty("aidb.url", "jdbc:h2:mem:aidb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    private static final String DDL = "/ergraph/ergraph_ddl.sql";
    private static final Pattern DISTINCT_TOP = Pattern.compile("(?i)SELECT\\s+DISTINCT\\s+TOP\\s+(\\d+)");
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\((SELECT\\s.*?)\\)\\s*(.+)$");
    private static final ThreadLocal<Connection> TX = new ThreadLocal<>();
    private static boolean ddlApplied;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        return run(c -> {
            Matcher m = IF_NOT_EXISTS.matcher(sql);
            if (m.matches()) {
                // The existence check reads the platform's catalog views; H2 keeps them in INFORMATION_SCHEMA.
                String check = m.group(1).toUpperCase().replace("KSQL_USERTABLES", "INFORMATION_SCHEMA.TABLES")
                        .replace("KSQL_INDEXES", "INFORMATION_SCHEMA.INDEXES")
                        .replace("KSQL_TABNAME", "TABLE_NAME").replace("KSQL_INDNAME", "INDEX_NAME");
                try (PreparedStatement ps = c.prepareStatement(check); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
                return execute(c, m.group(2), params);
            }
            return execute(c, sql, params);
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, null)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME=UPPER(?)", new Object[]{tableName}, ResultSet::next);
    }

    /**
     * Opens a connection without auto-commit and binds it to the thread until {@link #endTransaction}.
     */
    public static Connection beginTransaction(DBRoute route) {
        try {
            Connection tx = connect();
            tx.setAutoCommit(false);
            TX.set(tx);
            return tx;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void endTransaction(DBRoute route) {
        Connection tx = TX.get();
        TX.remove();
        try {
            tx.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean execute(Connection c, String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            ps.execute();
            return true;
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        // H2 takes TOP before DISTINCT only.
        PreparedStatement ps = c.prepareStatement(DISTINCT_TOP.matcher(sql).replaceAll("SELECT TOP $1 DISTINCT"));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            // Booleans are stored as char(1) '1'/'0'.
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Boolean b ? (b ? "1" : "0") : p);
        }
    }

    private interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.get();
            if (tx != null) {
                return work.apply(tx);
            }
            try (Connection c = connect()) {
                return work.apply(c);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (!ddlApplied) {
            try (InputStream in = DB.class.getResourceAsStream(DDL); Statement st = c.createStatement()) {
                for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!stmt.isBlank()) {
                        st.execute(stmt);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            ddlApplied = true;
        }
        return c;
    }
}
