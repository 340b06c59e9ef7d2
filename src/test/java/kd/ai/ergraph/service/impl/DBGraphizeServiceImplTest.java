/*
 * Checks the graphize service on schema 1 and graphize schema 31 against the demo orders. It
 * covers a full run, an incremental run that takes only changed or new records, removal of deleted
 * records, a run after a failed one, a run with no graphize schema, and unGraphize. Each test
 * starts from reloaded host data and a dropped graph, and reset runs once more after all. Results
 * are read from the vertex table, the store, the newest graphize log and the PK temp table
 * T_GAI_1.
 */
package kd.ai.ergraph.service.impl;

import java.sql.Timestamp;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.ergraph.structure.AbstractERGraph;
import kd.ai.ergraph.structure.Vertex;
import kd.ai.ergraph.utils.PKTempTableUtils;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.HostData;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DBGraphizeServiceImplTest {
    private final GraphizeService service = GraphizeService.create();

    @BeforeEach
    void setUp() {
        reset();
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
        GraphizeService.create().unGraphize(1L, 31L, true);
    }

    private void graphize() {
        service.graphize(1L, 31L, TriggerTypeEnum.MANUAL);
    }

    private static long orders() {
        // Counts order vertices with SQL on the aidb route, without going through the graph API;
        // gives 0 when no row comes back.
        return DB.query(DBRoute.of("aidb"), "SELECT COUNT(*) FROM t_gai_egm_vertex WHERE fschemaid=? AND flabel=?",
                new Object[]{1L, "demo_salesorder"}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Opens and closes the graph around each lookup; gives null once the record's vertex is gone,
     * as the delete test expects.
     */
    private static Vertex order(long id) {
        try (ERGraph g = ERGraph.open(1L)) {
            return ((AbstractERGraph) g).getStore().getV(1L, id, "demo_salesorder");
        }
    }

    /** The head status and the main entity's total count of the newest log of the graphize schema. */
    private static String lastLog(long graphizeSchemaId) {
        // Sorts logs newest first and their entry rows by seq, limited to one row. The result is
        // the head status plus the first entry row's total count and increment value, as in "2 2
        // 2024-07-12 09:30:00.000".
        DynamicObject log = QueryServiceHelper.query("gai_eg_graphize_log", "executestatus,logentity_treeentryentity.totalcount,logentity_treeentryentity.incvalue",
                new QFilter("graphizeschema", "=", graphizeSchemaId).toArray(), "id desc,logentity_treeentryentity.seq asc", 1).get(0);
        return log.getString("executestatus") + " " + log.getInt("logentity_treeentryentity.totalcount") + " " + log.getString("logentity_treeentryentity.incvalue");
    }

    /**
     * Sets modifytime along with the field, so the next incremental run takes the record as
     * changed.
     */
    private static void changeOrder(long id, String field, Object value, String modifytime) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(id, "demo_salesorder");
        order.set(field, value);
        order.set("modifytime", Timestamp.valueOf(modifytime));
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    @Test
    void secondRunTakesOnlyChangedAndNewRecords() {
        graphize();
        long vid1001 = order(1001L).id();
        long vid1002 = order(1002L).id();
        changeOrder(1002L, "amount", 26000, "2024-07-10 11:00:00");
        // Order 1005 is copied and saved as a new order 1006, with its own billno, entry row id
        // and the newest modifytime.
        DynamicObject added = BusinessDataServiceHelper.loadSingle(1005L, "demo_salesorder");
        added.set("id", 1006L);
        added.set("billno", "SO-2024-0006");
        added.getDynamicObjectCollection("entryentity").forEach(row -> row.set("id", 10061L));
        added.set("modifytime", Timestamp.valueOf("2024-07-12 09:30:00"));
        SaveServiceHelper.save(new DynamicObject[]{added});
        graphize();
        // Status 2 with a total of 2 (order 1002 and the new 1006); the increment value is the
        // newest modifytime seen.
        assertEquals("2 2 2024-07-12 09:30:00.000", lastLog(31L));
        assertEquals(6, orders());
        // Vertex ids stay the same, so the changed order is updated in place rather than replaced.
        assertEquals(vid1001, order(1001L).id());
        assertEquals(vid1002, order(1002L).id());
        assertEquals(26000, ((Number) order(1002L).property("amount")).intValue());
        assertTrue(PKTempTableUtils.existPk("T_GAI_1", 1006L));
    }

    @Test
    void deletedRecordLeavesTheGraph() {
        graphize();
        DeleteServiceHelper.delete("demo_salesorder", new QFilter("id", "=", 1003L).toArray());
        graphize();
        assertNull(order(1003L));
        assertEquals(4, orders());
        assertFalse(PKTempTableUtils.existPk("T_GAI_1", 1003L));
    }

    @Test
    void runAfterAFailedOneResumesFromItsBreakPoint() {
        // A text customer where an id belongs makes the run fail: status 3, total 5, and
        // 2024-06-03 10:40 kept as the increment value.
        changeOrder(1004L, "customer", "x", "2024-06-15 16:20:00");
        graphize();
        assertEquals("3 5 2024-06-03 10:40:00.000", lastLog(31L));
        // With the customer set back to an id, the next run finishes with status 2, taking 2
        // records.
        changeOrder(1004L, "customer", 2003L, "2024-06-15 16:20:00");
        graphize();
        assertEquals("2 2 2024-07-01 08:45:10.000", lastLog(31L));
        assertEquals(5, orders());
    }

    @Test
    void graphizeWithoutGraphizeSchemaIsAFullRun() {
        // Runs without a graphize schema are logged under id 0; two full runs still leave 5
        // orders, not 10.
        service.graphize(1L);
        service.graphize(1L);
        assertEquals(5, orders());
        assertTrue(lastLog(0L).startsWith("2 "));
    }

    @Test
    void unGraphizeDropsGraphLogsAndPks() {
        graphize();
        // With false, the graph, the logs of schema 31 and its PKs all go, so the next run
        // rebuilds all 5 orders.
        service.unGraphize(1L, 31L, false);
        assertEquals(0, orders());
        assertTrue(QueryServiceHelper.query("gai_eg_graphize_log", "id", new QFilter("graphizeschema", "=", 31L).toArray()).isEmpty());
        assertFalse(PKTempTableUtils.existPk("T_GAI_1", 1001L));
        graphize();
        assertEquals(5, orders());
    }
}
