/*
 * Opens one graph with permissions enabled, rebuilt before all tests by a full graphize. The tests
 * check that user 10001's entity, field and data rules from the host data act on every traversal.
 * They change the permissions in place, so host data is reloaded after each test; the graph stays
 * open until after all. refused unwraps the thrown error down to its SecurityException and checks
 * the message.
 */
package kd.ai.ergraph.structure.traversal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.ERGraphOption;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionFilterTest {

    /**
     * Shared by all tests and closed after all.
     */
    private static ERGraph g;

    @BeforeAll
    static void graphize() {
        HostData.load(null);
        // a full run (no incremental config), whatever earlier runs in this JVM left behind
        HostData.get().getJSONObject("forms").getJSONObject("gai_eg_graphize_schema").getJSONArray("records").getJSONObject(0)
                .getJSONArray("entity_treeentryentity").getJSONObject(0).remove("entityconfig_tag");
        g = ERGraph.open(1L, ERGraphOption.builder().permissionEnabled(true).build());
        // Dropped first, so the full run does not build on vertices left by earlier runs.
        g.unGraphize(true);
        GraphizeService.create().graphize(1L, 31L, TriggerTypeEnum.MANUAL);
    }

    @AfterAll
    static void close() {
        g.close();
    }

    @AfterEach
    void reset() {
        HostData.load(null);
    }

    private static JSONObject permissions() {
        return HostData.get().getJSONObject("permissions").getJSONObject("10001");
    }

    private static void refused(String reason, Executable query) {
        Throwable e = assertThrows(RuntimeException.class, query);
        // If the cause chain holds no SecurityException, e becomes null and the next getCause
        // throws, which fails the test.
        while (!(e instanceof SecurityException)) {
            e = e.getCause();
        }
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void entityRuleRefusesTheGraphOfAnEntityTheUserMayNotUse() {
        // Gets the form list under the first usable entity node; dropping demo_salesorder from it
        // refuses even an unlabeled V().count().
        JSONArray forms = permissions().getJSONArray("usableEntities").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children");
        forms.removeIf(f -> "demo_salesorder".equals(((JSONObject) f).getString("id")));
        refused("No permission to query entity: demo_salesorder", () -> g.V().count());
        // With no usable entities at all, edge reads are refused too.
        permissions().remove("usableEntities");
        refused("No permission to query entity: demo_salesorder", () -> g.E().toList());
    }

    @Test
    void fieldRuleRefusesEveryReadOfTheField() {
        // The names of five customers are readable; only the phone field is forbidden.
        assertEquals(5, g.V().hasLabel("demo_customer").values("name").toList().size());
        refused("No permission to read fields: [phone] on entity: demo_customer", () -> g.V().hasLabel("demo_customer").values("phone").toList());
        // no names: every attribute of the entity is read
        refused("[phone]", () -> g.V().hasLabel("demo_customer").valueMap().toList());
        // vertices come with their properties
        refused("[phone]", () -> g.V().hasLabel("demo_customer").toList());
    }

    @Test
    void dataRuleKeepsTheAllowedRowsInEveryQueryShape() {
        // The data rule leaves four of the five orders, with SO-2024-0004 hidden, and the hidden
        // order's customer edge goes too.
        assertEquals(4, g.V().hasLabel("demo_salesorder").count());
        assertEquals(List.of("SO-2024-0001", "SO-2024-0002", "SO-2024-0003", "SO-2024-0005"),
                g.V().hasLabel("demo_salesorder").values("billno").toList().stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        assertEquals(4, g.V().hasLabel("demo_salesorder").outE("customer").count());
        // A rule value that matches no order leaves none.
        permissions().getJSONObject("dataRules").getJSONObject("demo_salesorder").put("value", List.of(2009));
        assertEquals(0, g.V().hasLabel("demo_salesorder").toList().size());
    }

    @Test
    void aFailedPermissionLookupRefusesRatherThanAllows() {
        // no app ids: the lookups of field and data rules fail
        HostData.get().remove("apps");
        // A failed data rule lookup hides every order (count 0), while a failed field lookup
        // throws.
        assertEquals(0, g.V().hasLabel("demo_salesorder").count());
        refused("No permission to read fields on entity: demo_customer", () -> g.V().hasLabel("demo_customer").values("name").toList());
        // a form node of the usable entities that is no object
        permissions().getJSONArray("usableEntities").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").add("x");
        // A form node that is not an object fails the entity lookup, which refuses the query.
        refused("No permission to query entity: demo_salesorder", () -> g.V().count());
    }
}
