/*
 * Tests the ///dict: command of QueryAction on schema 1 and graphize schema 31. After a fresh
 * graphize, an exact value, a misspelled value and a partial English name must each rank the
 * expected entry first, unrelated text must find nothing, and ///clearAll: must empty the
 * dictionary. run fails the test whenever the action reports an error.
 */
package kd.ai.ergraph.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.ergraph.service.GraphizeService;
import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryActionDictTest {

    private static String run(String userInput) {
        Map<String, String> map = new HashMap<>();
        map.put("schemaId", "1");
        map.put("graphizeSchemaId", "31");
        map.put("userInput", userInput);
        Map<String, String> out = new QueryAction().invokeAction("query", map);
        assertEquals("false", out.get("error"), out.get("answer"));
        return out.get("answer");
    }

    private static List<String> dict(String value) {
        // The answer is a JSON array of strings, best match first.
        return JSON.parseArray(run("///dict:" + value), String.class);
    }

    @Test
    void dictFindsGraphizedValues() {
        HostData.load(null);
        // Removes what earlier runs left, so the graphize starts from an empty graph.
        GraphizeService.create().unGraphize(1L, 31L, true);
        run("///graphize:");
        assertEquals("上海华联商贸有限公司", dict("上海华联商贸有限公司").get(0));
        assertEquals("上海华联商贸有限公司", dict("上海华连商贸有限公司").get(0));
        assertEquals("Shenzhen Bright Electronics Co., Ltd.", dict("Brigth Electronics").get(0));
        assertTrue(dict("hello world").isEmpty());
        run("///clearAll:");
        assertTrue(dict("上海华联商贸有限公司").isEmpty());
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
    }
}
