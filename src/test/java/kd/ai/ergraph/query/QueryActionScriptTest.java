/*
 * Runs scripts through ///script.content: and ///script: on schema 1 and graphize schema 31, over
 * a graph built once before the tests. The run, param and graphize helpers are public for reuse.
 * run adds extra key-value pairs to the action input.
 */
package kd.ai.ergraph.query;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.ergraph.service.GraphizeService;
import kd.bos.servicehelper.HostData;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class QueryActionScriptTest {

    public static Map<String, String> run(String input, String... keyValues) {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", "1");
        map.put("graphizeSchemaId", "31");
        map.put("userInput", input);
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return new QueryAction().invokeAction("query", map);
    }

    /** Sets a parameter record of the loaded host data. */
    public static void param(String name, String value) {
        // Only records with the given name change. An unknown name leaves host data as it is.
        for (Object r : HostData.get().getJSONObject("forms").getJSONObject("gai_n2a_param_config").getJSONArray("records")) {
            if (name.equals(((JSONObject) r).getString("name"))) {
                ((JSONObject) r).put("value", value);
            }
        }
    }

    /** A full graphize: the first run makes the keys table, which the removal of the graph with its logs and keys needs. */
    public static void graphize() {
        // The first run's result is not checked; only the second graphize, after the removal, must
        // succeed.
        run("///graphize:");
        GraphizeService.create().unGraphize(1L, 31L, true);
        assertEquals("false", run("///graphize:").get("error"));
    }

    @BeforeAll
    static void setUp() {
        HostData.load(null);
        graphize();
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
    }

    @Test
    void scriptContentCountsFiltersAndWalks() {
        param("ergraph.permissionEnabled", "false");
        try {
            // The script sorts each list, so answers do not depend on traversal order. It returns
            // the order count, the orders within an amount and date range, the materials of one
            // order reached through its entries, and the orders of customer C002 found by walking
            // edges backwards.
            Map<String, String> out = run("///script.content:function s(t) { var l = t.toList(); l.sort(null); return l; }\n"
                    + "var o = g.V().hasLabel('demo_salesorder');\n"
                    + "return [o.count(), s(o.has('amount', between(10000, 40000)).has('billdate', gt('2024-06-01')).values('billno')),\n"
                    + "  s(o.has('billno', 'SO-2024-0001').out('entryentity').out('material').values('number')),\n"
                    + "  s(g.V().hasLabel('demo_customer').has('number', 'C002').in('customer').values('billno'))];");
            assertEquals("[5,[\"SO-2024-0004\",\"SO-2024-0005\"],[\"M001\",\"M003\"],[\"SO-2024-0002\",\"SO-2024-0005\"]]", out.get("answer"));
        } finally {
            // Reloading in finally restores the permission parameter even when the assertion
            // fails.
            HostData.load(null);
        }
    }

    @Test
    void scriptRunsTheConfiguredPromptRenderedWithTheMap() {
        // Adds prompt LABEL_COUNT, a script with a {{label}} placeholder. ///script: takes the
        // prompt number from the script key and fills label from the input, so the script counts
        // the visible orders.
        HostData.get().getJSONObject("forms").getJSONObject("gai_prompt").getJSONArray("records")
                .add(new JSONObject().fluentPut("number", "LABEL_COUNT").fluentPut("content", "return g.V().hasLabel('{{label}}').count();"));
        // permissions as bundled: the user sees the orders of customers 2001 and 2002 only
        Map<String, String> out = run("///script:", "script", "LABEL_COUNT", "label", "demo_salesorder");
        assertEquals("4", out.get("answer"));
        HostData.load(null);
    }
}
