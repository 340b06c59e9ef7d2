/*
 * Runs scripts through the query action with the "///script.content:" command, using graphize,
 * param and run from QueryActionScriptTest. Permissions are switched off before the graph is
 * built, so all five orders are visible. answer requires error "false" and returns the script's
 * result as text, while refused requires error "true" and returns the error text. Extra key/value
 * pairs, such as es6Supported, are passed on to run.
 */
package kd.ai.ergraph.script;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.ergraph.script.flow.ScriptFlow;
import kd.bos.servicehelper.HostData;

import static kd.ai.ergraph.query.QueryActionScriptTest.graphize;
import static kd.ai.ergraph.query.QueryActionScriptTest.param;
import static kd.ai.ergraph.query.QueryActionScriptTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptRulesTest {

    @BeforeAll
    static void setUp() {
        HostData.load(null);
        // With the data rule off, the counts below see all five orders.
        param("ergraph.permissionEnabled", "false");
        graphize();
    }

    @AfterAll
    static void reset() {
        HostData.load(null);
    }

    private static String answer(String script, String... keyValues) {
        Map<String, String> out = run("///script.content:" + script, keyValues);
        assertEquals("false", out.get("error"), out.get("answer"));
        return out.get("answer");
    }

    private static String refused(String script) {
        Map<String, String> out = run("///script.content:" + script);
        assertEquals("true", out.get("error"), script);
        return out.get("answer");
    }

    @Test
    void everyConditionFunctionFilters() {
        // amounts 54770, 25470, 4250, 35485, 11370; paid: 0001, 0003
        assertEquals("[2,3,3,2,3,3,1,4,4,2,3,2,3,3,2,1,4,1,3,2]", answer(
                "function c(k, v) { return g.V().hasLabel('demo_salesorder').has(k, v).count(); }\n"
                + "return [c('amount', gt(25470)), c('amount', ge(25470)), c('amount', gte(25470)), c('amount', lt(25470)),"
                + " c('amount', le(25470)), c('amount', lte(25470)), c('amount', eq(4250)), c('amount', ne(4250)), c('amount', neq(4250)),"
                + " c('amount', within(4250, 11370)), c('amount', without(4250, 11370)), c('amount', between(10000, 30000)),"
                + " c('amount', outside(10000, 30000)), c('amount', ge(11370).and(le(35485))), c('amount', eq(4250).or(eq(54770))),"
                + " c('billno', like('0003')), c('billno', unlike('0003')), c('billno', eq('SO-2024-0004')),"
                + " c('billdate', gt('2024-06-01')), c('paid', true)];"));
    }

    /**
     * The counts show the number is compared as text inside the billno: 2024 occurs in all five,
     * so eq(2024) and the bare 2024 count 5. The digit 1 occurs only in SO-2024-0001, so ne(1)
     * counts 4.
     */
    @Test
    void numbersMatchTextPropertiesAsText() {
        // billnos SO-2024-0001 to SO-2024-0005
        assertEquals("[5,4,5]", answer("function c(v) { return g.V().hasLabel('demo_salesorder').has('billno', v).count(); }\n"
                + "return [c(eq(2024)), c(ne(1)), c(2024)];"));
    }

    @Test
    void badScriptsGiveErrors() {
        // Each script reaches for Java classes, the loader or exit, and each must fail with a
        // SecurityException starting "Script refused".
        for (String s : new String[]{"var S = Java.type('java.lang.System'); return 1;", "return Packages.java.lang.System;",
                "return java.lang.System.getProperty('x');", "load('x.js');", "exit(0);"}) {
            assertTrue(refused(s).startsWith("java.lang.SecurityException: Script refused"), s);
        }
        // A plain object key named java is not refused, and the sum comes back as 2.0, a double.
        assertEquals("2.0", answer("var o = {java: 1}; return o.java + 1;"));
        // A syntax error reaches the answer as a ScriptException.
        assertTrue(refused("return g.V(.count();").contains("ScriptException"));
        // A one-second limit makes the endless loop fail with the timeout message; the value is
        // put back to 5 right after, so later scripts do not run under it.
        param("ergraph_js_loop_timeout", "1");
        assertTrue(refused("while (true) { }").contains("loop timeout: 1 seconds"));
        param("ergraph_js_loop_timeout", "5");
    }

    @Test
    void writesCommitOrRollBackInATransaction() {
        // Commits a tx_note vertex, a note edge from order SO-2024-0001 and an update of the text
        // to kept; the vertex added after the commit is then dropped by the rollback that the
        // throw leads to.
        answer("var tx = g.tx();\n"
                + "try { var o = g.V().hasLabel('demo_salesorder').has('billno', 'SO-2024-0001').first();\n"
                + "  var v = g.addV('tx_note', {text: 'new'}, new HashSet()); g.addE('note', o, v, {}, new HashSet());\n"
                + "  g.updateV(v.id(), 'tx_note', {text: 'kept'}, new HashSet()); tx.commit();\n"
                + "  g.addV('tx_note', {text: 'lost'}, new HashSet()); throw 'fail';\n"
                + "} catch (e) { tx.rollback(); } finally { tx.close(); }");
        // The kept text shows once by label and once through the order's note edge, so only the
        // committed vertex survives, with its updated text.
        assertEquals("[[\"kept\"],[\"kept\"]]", answer("return [g.V().hasLabel('tx_note').values('text').toList(),"
                + " g.V().hasLabel('demo_salesorder').has('billno', 'SO-2024-0001').out('note').values('text').toList()];"));
        // Deleting the vertex also removes its note edge, as the [0,0] below shows.
        answer("var tx = g.tx(); try { g.deleteV(g.V().hasLabel('tx_note').first().id()); tx.commit(); } finally { tx.close(); }");
        assertEquals("[0,0]", answer("return [g.V().hasLabel('tx_note').count(), g.E().hasLabel('note').count()];"));
    }

    @Test
    void vectorizedPropertiesTakeNonStringValues() {
        // The set given as the last argument of addV, addE and updateV names the vectorized
        // properties, here n and m; they take a number and a boolean as well as text.
        answer("var s = new HashSet(); s.add('n'); s.add('m'); var tx = g.tx();\n"
                + "try { var o = g.V().hasLabel('demo_salesorder').has('billno', 'SO-2024-0002').first();\n"
                + "  var v = g.addV('vec_note', {n: 'one'}, s); g.addE('vec', o, v, {n: 2}, s);\n"
                + "  g.updateV(v.id(), 'vec_note', {n: 3, m: true}, s); tx.commit(); } finally { tx.close(); }");
        // Unary + turns the stored values into numbers, so 2 and 3 come back as 2.0 and 3.0.
        assertEquals("[2.0,3.0,true]", answer("var v = g.V().hasLabel('vec_note').first();"
                + " return [+g.E().hasLabel('vec').first().property('n'), +v.property('n'), v.property('m') != null];"));
        // Deleted so other tests see no vec_note vertex.
        answer("var tx = g.tx(); try { g.deleteV(g.V().hasLabel('vec_note').first().id()); tx.commit(); } finally { tx.close(); }");
    }

    @Test
    void es6ScriptRunsThroughBabel() {
        // With es6Supported true, an arrow function, let and a template string all run; the
        // doubled values 2 and 4 give "2+4=6".
        assertEquals("2+4=6", answer("const f = n => n * 2; let a = [1, 2].map(f); return `${a.join('+')}=${a[0] + a[1]}`;",
                "es6Supported", "true"));
    }

    @Test
    void constAndLetAreKeywordsOnly() {
        // Without es6Supported, const still declares a variable, and the words let and const
        // inside a string stay as written.
        assertEquals("let it be, const 1", answer("const n = 1; return 'let it be, const ' + n;"));
        // Each loop pass gets its own i, so the closures return 0, 1 and 2 rather than the final
        // 3.
        assertEquals("[0,1,2]", answer("var fs = []; for (let i = 0; i < 3; i++) { fs.push(() => i); } return fs.map(f => f());",
                "es6Supported", "true"));
    }

    @Test
    void flowLogsInASessionWithoutACachedTrace() {
        // A session id with no cached flow trace still lets the Flow chain push and log, and the
        // script returns 1; the direct ScriptFlow call passes as long as it does not throw.
        assertEquals("1", answer("Flow.message('no_trace').chat().push('t', 'hi').log('in'); return 1;"));
        ScriptFlow.withChat("no_trace").trace().text("hi").push();
    }
}
