/*
 * Tests that scripts run through ///script.content: see only what the bundled permissions allow.
 * Setting ergraph.permissionEnabled to "false" must lift the entity, field and data checks, and an
 * empty value must turn them back on. The graph of graphize schema 31 is rebuilt once from scratch
 * before the tests, and host data is reloaded after them.
 */
package kd.ai.ergraph.query;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryActionPermissionTest {

    @BeforeAll
    static void graphize() {
        HostData.load(null);
        // a full run (no incremental config), whatever earlier runs in this JVM left behind
        HostData.get().getJSONObject("forms").getJSONObject("gai_eg_graphize_schema").getJSONArray("records").getJSONObject(0)
                .getJSONArray("entity_treeentryentity").getJSONObject(0).remove("entityconfig_tag");
        // clearAll runs first, so no graph or dictionary from earlier runs survives into this
        // graphize.
        run("///clearAll:");
        run("///graphize:");
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
    }

    private static Map<String, String> run(String input) {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", "1");
        map.put("graphizeSchemaId", "31");
        map.put("userInput", input);
        return new QueryAction().invokeAction("query", map);
    }

    private static void permissionEnabled(String value) {
        // Sets the value of every ergraph.permissionEnabled record, which ScriptRepository reads
        // on each query.
        HostData.get().getJSONObject("forms").getJSONObject("gai_n2a_param_config").getJSONArray("records")
                .toJavaList(JSONObject.class).stream().filter(r -> "ergraph.permissionEnabled".equals(r.getString("name")))
                .forEach(r -> r.put("value", value));
    }

    @Test
    void scriptsKeepToWhatTheUserMaySeeUnlessPermissionsAreOff() {
        // rows compares the graph count with the Repository count of orders; entity queries an
        // entity the user may not read; field reads a customer attribute the user may not see.
        String rows = "///script.content:return g.V().hasLabel('demo_salesorder').count() + ',' + Repository.query('demo_salesorder', 'id').size();";
        String entity = "///script.content:return Repository.query('demo_material', 'id').size();";
        String field = "///script.content:return g.V().hasLabel('demo_customer').values(['phone']).toList().size();";
        // With checks on, 4 of the 5 orders are visible in both counts, and the material entity
        // and the phone field are refused with messages naming them.
        assertEquals("4,4", run(rows).get("answer"));
        assertTrue(run(entity).get("answer").contains("No permission to query entity: demo_material"));
        assertTrue(run(field).get("answer").contains("No permission to read fields: [phone] on entity: demo_customer"));
        permissionEnabled("false");
        // With checks off, all 5 orders, the 4 material records and the 5 customer phones come
        // back.
        assertEquals("5,5", run(rows).get("answer"));
        assertEquals("4", run(entity).get("answer"));
        assertEquals("5", run(field).get("answer"));
        // An empty value counts as enabled again, so the count returns to 4.
        permissionEnabled("");
        assertEquals("4,4", run(rows).get("answer"));
    }
}
