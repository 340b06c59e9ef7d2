/*
 * Tests the ///schema.prompt:, ///schema.conf: and ///schema.dot: views of schema 1. Before each
 * test, a customer attribute memo with graphize false is added to the stored schema JSON. The
 * prompt view must show only graphized attributes, nested through entries and references, and must
 * leave out the display expression. The conf view must keep that expression and the vectorize and
 * graphize flags. The dot view must give the same text on repeated calls. A schema without a
 * record, and a model without embedding config, are covered too.
 */
package kd.ai.ergraph.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.HostData;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryActionSchemaViewsTest {

    @BeforeEach
    void setUp() {
        HostData.load(null);
        // the customer gets an attribute kept off the graph: left out of the prompt, kept in the conf
        JSONObject record = HostData.get().getJSONObject("forms").getJSONObject("gai_ergraph_entity_schema").getJSONArray("records").getJSONObject(0);
        JSONObject tag = JSON.parseObject(record.getString("schema_tag"));
        // Appends memo to the attributes of the entity referenced by the root attribute at index
        // 5, which the later checks read as customer. The tag is written back as text because
        // schema_tag holds a JSON string.
        tag.getJSONObject("aggregateRoot").getJSONArray("attributes").getJSONObject(5).getJSONObject("refEntity").getJSONArray("attributes")
                .add(JSON.parseObject("{\"name\":\"memo\",\"title\":\"备注\",\"dataType\":\"String\",\"graphize\":false}"));
        record.put("schema_tag", tag.toJSONString());
    }

    @AfterAll
    static void tearDown() {
        HostData.load(null);
    }

    private static Map<String, String> run(String schemaId, String input) {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", schemaId);
        map.put("userInput", input);
        return new QueryAction().invokeAction("query", map);
    }

    /**
     * Follows each named attribute's ref entity down the path and returns the attributes of the
     * last one. An empty path gives the root's own attributes. For example, attrs(root,
     * "entryentity", "material") returns the material attributes reached through the entry.
     */
    private static JSONObject attrs(JSONObject root, String... path) {
        JSONObject entity = root;
        for (String name : path) {
            entity = entity.getJSONObject("attributes").getJSONObject(name).getJSONObject("ref");
        }
        return entity.getJSONObject("attributes");
    }

    @Test
    void promptShowsGraphizedAttributesThroughEntriesAndReferences() {
        Map<String, String> out = run("1", "///schema.prompt:");
        assertEquals("false", out.get("error"));
        JSONObject root = JSON.parseObject(out.get("answer"));
        assertEquals("demo_salesorder", root.getString("name"));
        assertEquals("Number", attrs(root, "entryentity", "material").getJSONObject("id").getString("dataType"));
        JSONObject customer = attrs(root, "customer");
        assertEquals("Name with number", customer.getJSONObject("display").getString("desc"));
        assertNull(customer.getJSONObject("display").get("expression"));
        assertFalse(customer.containsKey("memo"));
    }

    @Test
    void confKeepsExpressionAndFlagsOfReferencedEntities() {
        Map<String, String> out = run("1", "///schema.conf:");
        assertEquals("false", out.get("error"));
        JSONObject customer = attrs(JSON.parseObject(out.get("answer")), "customer");
        assertEquals("{{name}}（{{number}}）", customer.getJSONObject("display").getString("expression"));
        assertEquals(false, customer.getJSONObject("phone").get("vectorize"));
        assertEquals(false, customer.getJSONObject("memo").get("graphize"));
    }

    @Test
    void dotBuildsTheSchemaVerticesOnce() {
        // ///clear: runs first, so the dot view starts without graph data. The second call must
        // give identical text, so repeated calls do not add schema vertices again.
        run("1", "///clear:");
        Map<String, String> out = run("1", "///schema.dot:");
        assertEquals("false", out.get("error"));
        String dot = out.get("answer");
        assertTrue(dot.startsWith("digraph Schema_1{"), dot);
        // Schema 1 gives 4 nodes with shape doublecircle and 6 edges.
        assertEquals(4, StringUtils.countMatches(dot, "shape=\"doublecircle\""));
        assertEquals(6, StringUtils.countMatches(dot, " -> "));
        assertTrue(dot.contains("display__EXPRESSION: {{name}}（{{number}}）"), dot);
        assertEquals(dot, run("1", "///schema.dot:").get("answer"));
    }

    @Test
    void schemaWithoutRecordGivesTheReason() {
        // Host data has no schema record 999, so the message must state that.
        Map<String, String> out = run("999", "///schema.prompt:");
        assertEquals("true", out.get("error"));
        assertTrue(out.get("answer").contains("schema (id=999) not exists"), out.get("answer"));
    }

    @Test
    void modelWithoutEmbeddingConfigFallsBack() {
        // Removing embeddingconfig from the first gai_model record checks that the prompt view
        // still succeeds without it.
        HostData.get().getJSONObject("forms").getJSONObject("gai_model").getJSONArray("records").getJSONObject(0).remove("embeddingconfig");
        Map<String, String> out = run("1", "///schema.prompt:");
        assertEquals("false", out.get("error"), out.get("answer"));
        assertEquals("demo_salesorder", JSON.parseObject(out.get("answer")).getString("name"));
    }
}
