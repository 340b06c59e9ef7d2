/*
 * Manages per-schema helper tables on the aidb route that hold BIGINT FID keys with an INT
 * FVERSION column. createTable builds a table and its two indexes, insertPks and deletePks add or
 * remove keys in one batch or one IN statement, existPk probes a single key, and queryPkList pages
 * through keys in ascending order. query and exists wrap DB.query with a ResultHandler. Table
 * names are formatted straight into the SQL text.
 */
package kd.ai.ergraph.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.ai.ergraph.store.ResultHandler;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 临时表操作工具类
 */
public class PKTempTableUtils {

    private static final Log log = LogFactory.getLog(PKTempTableUtils.class);

    // 查询记录是否存在SQL
    private static final String SQL_QUERY_PK_EXISTS = "SELECT 1 FROM %s WHERE FID=?";
    // 清表数据SQL
    private static final String SQL_DELETE_ALL_DATA = "DELETE FROM %s";
    // 删除临时表SQL
    private static final String SQL_DROP_TABLE = "DROP TABLE %s";
    // 创建临时表SQL
    private static final String SQL_CREATE_TABLE = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') \n " +
            "CREATE TABLE %s (\n" +
            "FID BIGINT DEFAULT 0 NOT NULL,\n" +
            "FVERSION INT DEFAULT 0 NOT NULL\n" +
            ")";
    // 分页查询主键id SQL
    private static final String SQL_PAGE_QUERY_PK_LIST = "SELECT TOP 100000 FID FROM %s WHERE FID>? ORDER BY FID ASC";
    // 索引字段
    private static final String KEY_FIELD_FID = "FID";
    private static final String KEY_FIELD_FVERSION = "FVERSION";

    // 创建主键索引SQL语句
    private static final String SQL_CREATE_FID_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = '%s' AND KSQL_INDNAME = 'IDXI_%s')" +
            " CREATE INDEX IDXI_%s ON %s ( %s );";

    // 创建数据版本字段索引
    private static final String SQL_CREATE_FVERSION_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = '%s' AND KSQL_INDNAME = 'IDXV_%s')" +
            " CREATE INDEX IDXV_%s ON %s ( %s );";

    // 数据中心
    private static final String DBKEY_AIDB = "aidb";

    /**
     * Inserts every pk with FVERSION 0 as one batch and reports success only when the batch
     * returns one count per key; a blank name or a null or empty list returns false without
     * touching the database.
     */
    public static boolean insertPks(String tableName, List<?> pks) {
        if (StringUtil.isEmpty(tableName) || pks == null || pks.isEmpty()) {
            return false;
        }

        String sql = "insert into " + tableName + " (fid,fversion) values (?,0)";
        List<Object[]> paramsList = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            paramsList.add(new Object[]{pk});
        }
        return paramsList.isEmpty() || DB.executeBatch(DBRoute.of(DBKEY_AIDB), sql, paramsList).length == pks.size();
    }
    /**
     * Deletes all listed keys in one statement with one placeholder per key, so three keys give
     * FID IN (?,?,?); returns what DB.execute reports.
     */
    public static boolean deletePks(String tableName, List<?> pks){
        if (StringUtil.isEmpty(tableName) || pks == null || pks.isEmpty()) {
            return false;
        }
        String ids = String.join(",", Collections.nCopies(pks.size(), "?"));
        String sql = "DELETE FROM " + tableName + " WHERE FID IN (" + ids + ")";
        return DB.execute(DBRoute.of(DBKEY_AIDB), sql, pks.toArray());
    }

    /**
     * 检查记录是否存在
     *
     * @param tableName 表名
     * @param pk        主键id
     * @return true-存在，false-不存在
     */
    public static boolean existPk(String tableName, long pk) {
        // 0 is treated as no key and is never looked up.
        if (StringUtil.isEmpty(tableName) || pk == 0L) {
            return false;
        }
        String sql = String.format(SQL_QUERY_PK_EXISTS, tableName);
        return exists(sql, pk);
    }

    /**
     * 清空表数据
     *
     * @param tableName 表名
     */
    public static void clearData(String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return;
        }
        String sql = String.format(SQL_DELETE_ALL_DATA, tableName);
        DB.execute(DBRoute.of(DBKEY_AIDB), sql);
    }

    /**
     * 创建查询临时表
     *
     * @param tableName 表名
     */
    public static boolean createTable(String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return false;
        }
        // The whole block is skipped when the table already exists, so an existing table's indexes
        // are not created here.
        if (!DB.exitsTable(DBRoute.of(DBKEY_AIDB), tableName)) {
            try {
                // 创建临时表
                String sql = String.format(SQL_CREATE_TABLE, tableName, tableName);
                // The statement carries its own IF NOT EXISTS guard on KSQL_USERTABLES, so a table
                // created by another caller after the check above does not make it fail.
                DB.execute(DBRoute.of(DBKEY_AIDB), sql);
                // 创建主键索引
                String createFidIndexSql = String.format(SQL_CREATE_FID_INDEX, tableName, tableName, tableName, tableName, KEY_FIELD_FID);
                // Each index statement takes the table name four times, for the catalog check, the
                // guard's index name, the created index name and the target, so table T gets
                // IDXI_T on FID and IDXV_T on FVERSION.
                String createFVersionIndexSql = String.format(SQL_CREATE_FVERSION_INDEX, tableName, tableName, tableName, tableName, KEY_FIELD_FVERSION);
                DB.execute(DBRoute.of(DBKEY_AIDB), createFidIndexSql);
                DB.execute(DBRoute.of(DBKEY_AIDB), createFVersionIndexSql);
            } catch (Exception e) {
                // A failure in any of the three statements is logged and returns false; a table
                // created before an index failed stays in place.
                log.error("创建临时表失败：{}", e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * 删除临时表
     *
     * @param tableName 表名
     */
    public static void dropTable(String tableName) {
        if (StringUtil.isEmpty(tableName)) {
            return;
        }
        String sql = String.format(SQL_DROP_TABLE, tableName);
        DB.execute(DBRoute.of(DBKEY_AIDB), sql);
    }

    public static String genTableName(long schemaId) {
        // schemaId 42 gives T_GAI_42.
        return String.format("T_GAI_%s", schemaId);
    }

    /**
     * 分页查询主键列表
     *
     * @param tableName 表名
     * @param lastMaxId 上一页最大id
     * @return 主键列表
     */
    public static List<Long> queryPkList(String tableName, long lastMaxId) {
        // Keyset paging: each call returns at most 100000 FIDs above lastMaxId in ascending order,
        // so pass the last FID of the previous page; an empty list means no keys remain.
        String sql = String.format(SQL_PAGE_QUERY_PK_LIST, tableName);
        List<Long> ids = query(rs -> {
            List<Long> list = new LinkedList<>();
            try {
                while (rs.next()) {
                    list.add(rs.getLong(1));
                }
                return list;
            } catch (SQLException e) {
                // SQLException is checked, so the handler rethrows it unchecked.
                throw new RuntimeException(e);
            }
        }, sql, lastMaxId);
        return ids;
    }

    /**
     * 查询
     *
     * @param handler    处理结果
     * @param sql      SQL
     * @param params     SQL参数
     * @param <T>        返回值类型
     * @return 返回值
     */
    public static <T> T query(ResultHandler<T> handler, String sql, Object... params) {
        return DB.query(DBRoute.of(DBKEY_AIDB), sql, params, handler);
    }

    public static boolean exists(String sql, Object... params) {
        return query(rs -> {
            try {
                // True if the first next() finds a row; no further rows are read.
                return rs.next();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, sql, params);
    }

}
