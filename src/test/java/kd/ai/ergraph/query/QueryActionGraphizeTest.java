/*
 * Tests ///graphize:, ///clear: and ///clearAll: on schema 1 with graphize schema 31. It counts
 * rows in the aidb vertex, edge, property and dictionary tables and reads the graphize log. Each
 * test starts from reloaded host data and a removed graph.
 */
package kd.ai.ergraph.query;

import java.util.HashMap;
import java.util.Map;

import kd.ai.ergraph.service.GraphizeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostData;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryActionGraphizeTest {

    @BeforeEach
    void setUp() {
        // reset serves both as @AfterAll and as per-test setup, so no test depends on the order of
        // the others.
        reset();
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
        GraphizeService.create().unGraphize(1L, 31L, true);
    }

    static Map<String, String> run(String input, String graphizeSchemaId) {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", "1");
        map.put("graphizeSchemaId", graphizeSchemaId);
        map.put("userInput", input);
        return new QueryAction().invokeAction("query", map);
    }

    static long count(String table, String label) {
        // With a null label, the count covers every row of schema 1 in the table. Otherwise flabel
        // narrows it, and the parameter array gains the value for the extra placeholder.
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE fschemaid=?" + (label == null ? "" : " AND flabel=?");
        Object[] params = label == null ? new Object[]{1L} : new Object[]{1L, label};
        // A result without a row counts as 0.
        return DB.query(DBRoute.of("aidb"), sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void graphizeBuildsTheGraphAndCompletesTheLog() {
        assertEquals("false", run("///graphize:", "31").get("error"));
        // The expected counts follow the bundled host data: 5 orders, 9 entry rows, 5 customers, 9
        // materials and 46 edges.
        assertEquals(5, count("t_gai_egm_vertex", "demo_salesorder"));
        assertEquals(9, count("t_gai_egm_vertex", "entryentity"));
        assertEquals(5, count("t_gai_egm_vertex", "demo_customer"));
        assertEquals(9, count("t_gai_egm_vertex", "demo_material"));
        assertEquals(46, count("t_gai_egm_edge", null));
        assertTrue(count("t_gai_egm_dict", "demo_customer") > 0);
        // Takes the first log entry row by seq for graphize schema 31. It must have an EGL bill
        // number, execute status "2", 5 of 5 records processed successfully, and the recorded
        // incremental value.
        DynamicObject log = QueryServiceHelper.query("gai_eg_graphize_log", "billno,executestatus,logentity_treeentryentity.totalcount,"
                + "logentity_treeentryentity.successcount,logentity_treeentryentity.incvalue",
                new QFilter("graphizeschema", "=", 31L).toArray(), "logentity_treeentryentity.seq asc", 1).get(0);
        assertTrue(log.getString("billno").startsWith("EGL"));
        assertEquals("2", log.getString("executestatus"));
        assertEquals(5, log.getInt("logentity_treeentryentity.totalcount"));
        assertEquals(5, log.getInt("logentity_treeentryentity.successcount"));
        assertEquals("2024-07-01 08:45:10.000", log.getString("logentity_treeentryentity.incvalue"));
    }

    @Test
    void clearKeepsTheDictionaryAndClearAllDropsIt() {
        run("///graphize:", "31");
        // clear must empty vertices, edges and vertex properties but keep the dictionary, so
        // ///dict: still finds the customer. clearAll must then drop the dictionary as well.
        assertEquals("false", run("///clear:", "31").get("error"));
        assertEquals(0, count("t_gai_egm_vertex", null) + count("t_gai_egm_edge", null) + count("t_gai_egm_vertex_p", null));
        assertTrue(count("t_gai_egm_dict", null) > 0);
        assertTrue(run("///dict:华联", "31").get("answer").contains("上海华联商贸有限公司"));
        assertEquals("false", run("///clearAll:", "31").get("error"));
        assertEquals(0, count("t_gai_egm_dict", null));
        assertFalse(run("///dict:华联", "31").get("answer").contains("华联"));
    }

    @Test
    void unknownGraphizeSchemaIsAnError() {
        // An unknown graphize schema must report an error naming graphizeSchemaDo and write no
        // vertices.
        Map<String, String> out = run("///graphize:", "999");
        assertEquals("true", out.get("error"));
        assertTrue(out.get("answer").contains("graphizeSchemaDo"));
        assertEquals(0, count("t_gai_egm_vertex", null));
    }
}
