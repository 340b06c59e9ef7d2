/*
 * Checks that ///help: succeeds for schema 1 and names each listed command. The command is passed
 * as the failure message, so a missing one is reported by name.
 */
package kd.ai.ergraph.query;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryActionHelpTest {

    @Test
    void helpListsTheCommands() {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", "1");
        map.put("userInput", "///help:");
        Map<String, String> out = new QueryAction().invokeAction("query", map);
        assertEquals("false", out.get("error"));
        for (String cmd : new String[]{"///dict:", "///schema.prompt:", "///schema.dot:", "///schema.conf:", "///script:", "///script.content:"}) {
            assertTrue(out.get("answer").contains(cmd), cmd);
        }
    }
}
