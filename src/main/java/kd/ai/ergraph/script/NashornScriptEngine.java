/*
 * Runs user JavaScript through a lazily created Nashorn engine with loop-timeout protection, then
 * converts the result back to plain Java values. execute first validates the script with
 * ScriptSecurityScanner. It then wraps the script in a function whose return value lands in the
 * global x, injects a __checkLoopTimeout() call into every for/while loop, and optionally passes
 * the code through Babel. Finally it resets the timing counters and evaluates the code. Subclasses
 * supply bindings through initBindings and extra setup through preScript, and both run once inside
 * ensureInitEngine.
 */
package kd.ai.ergraph.script;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import kd.ai.ergraph.script.transform.BabelTransform;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Nashorn JS脚本引擎
 */
public abstract class NashornScriptEngine {

    protected static final Log logger = LogFactory.getLog(NashornScriptEngine.class);

    // ScriptObjectMirror 的反射句柄
    private static Class<?> clsScriptObjectMirror;
    /**
     * These stay null when neither Nashorn package is present; unwrapJSObject checks
     * clsScriptObjectMirror for null and then returns values unchanged.
     */
    private static Method isArrayMethod, valuesMethod, entrySetMethod, toMethod;

    static {
        // The JDK-bundled package is tried first, then the standalone OpenJDK Nashorn package; any
        // failure is only logged, so the class still loads.
        try {
            try {
                clsScriptObjectMirror = Class.forName("jdk.nashorn.api.scripting.ScriptObjectMirror");
            } catch (ClassNotFoundException e) {
                clsScriptObjectMirror = Class.forName("org.openjdk.nashorn.api.scripting.ScriptObjectMirror");
            }
            isArrayMethod = clsScriptObjectMirror.getMethod("isArray");
            valuesMethod = clsScriptObjectMirror.getMethod("values");
            entrySetMethod = clsScriptObjectMirror.getMethod("entrySet");
            toMethod = clsScriptObjectMirror.getMethod("to", Class.class);
        } catch (Exception e) {
            logger.info("[ERGraph] current jdk not support nashorn script engine.");
        }
    }

    /**
     * checkRound and startTime are reset at the start of every execute and advanced by
     * checkLoopTimeout. They are plain, unsynchronized fields shared by every run on this
     * instance.
     */
    private int checkRound = 0;
    private long startTime;
    /**
     * Default limit in seconds, replaced on the first engine init by the ergraph_js_loop_timeout
     * configuration value; a non-numeric value makes Long.parseLong throw there.
     */
    private long loopTimeoutSeconds = 30;

    private ScriptEngine engine;

    /**
     * Once engine is set, later calls return immediately, so bindings, hooks and the pre-script
     * are installed only once per instance.
     */
    protected void ensureInitEngine() {
        if (this.engine != null) {
            return;
        }

        this.engine = new ScriptEngineManager().getEngineByName("nashorn");
        if (this.engine == null) {
            throw new RuntimeException("Nashorn engine not available");
        }
        loopTimeoutSeconds = Long.parseLong(GaiParamConfigService.getConfigValue("ergraph_js_loop_timeout", String.valueOf(this.loopTimeoutSeconds)));

        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        initBindings(this.engine, bindings);
        // console is bound to the Java Log object itself, so script calls on console go directly
        // to the Log methods.
        bindings.put("console", logger);

        // 超时保护
        bindings.put("__checkLoopTimeoutJava", (Runnable) this::checkLoopTimeout);
        // Injected loop code calls this JS wrapper, which forwards to the bound Runnable; any
        // exception it throws ends the script.
        ScriptUtil.eval(engine, "var __checkLoopTimeout = function(){ __checkLoopTimeoutJava.run(); };");

        // debug结果记录
        hookDebug(engine, bindings);
        // 前置脚本
        preScript(engine);
    }

    /**
     * Returns the unwrapped value of the global x, which wrapJS assigns from the wrapper
     * function's result, so a script yields its result with a top-level return.
     */
    public Object execute(String script) {
        ensureInitEngine();

        // Validation runs on the raw script before wrapping or Babel, so it sees exactly the text
        // the caller passed.
        ScriptSecurityScanner.validate(script);

        String es3Script = wrapJS(script);
        // Loop injection happens before this step, so Babel receives code that already calls
        // __checkLoopTimeout.
        if (this.isES6Supported()) {
            // 对类似于ES6的代码做解析
            es3Script = BabelTransform.get().transform(es3Script);
        }

        // 重置计算时间
        this.checkRound = 0;
        // Reset just before evaluation so the time limit covers this run only; the first clock
        // read comes after 100 checks.
        this.startTime = System.currentTimeMillis();

        ScriptUtil.eval(engine, es3Script);
        // x lives in the shared engine scope, so it persists between runs until the next
        // evaluation assigns it again.
        return unwrapJSObject(getBindings().get("x"));
    }

    public Bindings getBindings() {
        return this.engine.getBindings(ScriptContext.ENGINE_SCOPE);
    }

    /**
     * 是否支持ES6级别的特性
     */
    protected boolean isES6Supported() {
        return true;
    }

    protected void preScript(ScriptEngine engine) {
        // to do nothing.
    }

    protected abstract void initBindings(ScriptEngine engine, Bindings bindings);

    /**
     * For example, "return 1+2;" becomes "function xx(){\nreturn 1+2;\n}\nvar x=xx();" before loop
     * injection. const and let are rewritten to var only when Babel will not run.
     */
    private String wrapJS(String script) {
        // 包装主函数
        String js = "function xx(){\n" + script + "\n}\nvar x=xx();";
        // 循环注入超时；不支持ES6时将 const/let 替换为 var（支持时由Babel保留块作用域）
        js = injectCheckIntoLoops(js, !isES6Supported());
        return js;
    }

    /**
     * 在 for/while 循环体开头注入 __checkLoopTimeout()，可正确处理：
     * - 带标签（label）的循环: outer: while(...){...}
     * - 循环体注释中包含大括号的情况
     * - 循环体内包含字符串中有 { 的情况
     * - 无大括号的单语句循环体: 前置 if(__checkLoopTimeout()||true)
     * toVar 时字符串、注释以外的 const/let 关键字替换为 var
     */
    private static String injectCheckIntoLoops(String js, boolean toVar) {
        // A single left-to-right scan copies text to out. Comments and string literals are copied
        // verbatim, so keywords inside them are never rewritten.
        final int len = js.length();
        // 预估容量增加少量，避免扩容
        StringBuilder out = new StringBuilder(len + 256);
        int i = 0;
        while (i < len) {
            char c = js.charAt(i);
            // 处理单行注释 //...
            if (c == '/' && i + 1 < len && js.charAt(i + 1) == '/') {
                // A line comment is copied through its newline, or to the end of the input when it
                // has none.
                int end = js.indexOf('\n', i);
                if (end < 0) {
                    end = len;
                } else end++;
                out.append(js, i, end);
                i = end;
                continue;
            }
            // 处理多行注释 /* ... */
            if (c == '/' && i + 1 < len && js.charAt(i + 1) == '*') {
                // An unterminated block comment carries the rest of the input through unchanged.
                int end = js.indexOf("*/", i + 2);
                if (end < 0) end = len;
                else end += 2;
                out.append(js, i, end);
                i = end;
                continue;
            }
            // 处理字符串 "..." 或 '...' 或 `...`
            if (c == '"' || c == '\'' || c == '`') {
                char q = c;
                out.append(c);
                i++;
                while (i < len) {
                    char ch = js.charAt(i);
                    out.append(ch);
                    // A backslash copies the next character too, so an escaped quote does not end
                    // the literal. Backtick content, including any ${...} part, is copied without
                    // scanning.
                    if (ch == '\\' && i + 1 < len) {
                        i++;
                        out.append(js.charAt(i));
                        i++;
                        continue;
                    }
                    if (ch == q) {
                        i++;
                        break;
                    }
                    i++;
                }
                continue;
            }
            // 标识符或关键字
            if (isIdentStart(c)) {
                // The whole identifier is read before comparing, so names such as forEach or
                // awhile never match the loop keywords.
                int kwStart = i;
                while (i < len && isIdentPart(js.charAt(i))) i++;
                String kw = js.substring(kwStart, i);
                if ("while".equals(kw) || "for".equals(kw)) {
                    // 跳过空白到 '('
                    int j = i;
                    while (j < len && Character.isWhitespace(js.charAt(j))) j++;
                    // A depth counter finds the ')' that matches the header's '('. For example,
                    // for(i=0;i<f(n);i++) ends after the second ')'.
                    if (j < len && js.charAt(j) == '(') {
                        // 平衡括号到 ')'
                        int depth = 1;
                        j++;
                        while (j < len && depth > 0) {
                            char ch = js.charAt(j);
                            if (ch == '(') depth++;
                            else if (ch == ')') depth--;
                            j++;
                        }
                        // 跳过空白到 '{'
                        while (j < len && Character.isWhitespace(js.charAt(j))) j++;
                        // For example, "while (a) { b(); }" becomes "while (a)
                        // {__checkLoopTimeout(); b(); }". Scanning resumes inside the body, so
                        // nested loops get their own call.
                        if (j < len && js.charAt(j) == '{') {
                            // 输出 for/while (...) { __checkLoopTimeout(); ... }
                            // 先输出 kw + 空白 + 括号部分 + '{'
                            out.append(js, kwStart, j + 1);
                            // 注入
                            out.append("__checkLoopTimeout();");
                            i = j + 1; // 继续扫描循环体
                            // 后续内容会自然被输出；当遇到嵌套循环时会再次注入
                            continue;
                        } else if (j < len) {
                            // Brace-less body: "while (a) b();" becomes "while (a)
                            // if(__checkLoopTimeout()||true)b();", and the ||true keeps the
                            // original statement running whatever the check returns.
                            out.append(js, kwStart, j).append("if(__checkLoopTimeout()||true)");
                            i = j;
                            continue;
                        }
                    }
                    // 不是标准循环结构，按普通关键字输出
                    out.append(js, kwStart, i);
                } else if (toVar && ("const".equals(kw) || "let".equals(kw))) {
                    // Only standalone const or let tokens outside comments and strings reach this
                    // replacement.
                    out.append("var");
                } else {
                    out.append(js, kwStart, i);
                }
                continue;
            }
            // 其他字符
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Character.isLetter accepts Unicode letters, so identifiers with non-ASCII names are also
     * read as whole words.
     */
    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '$' || c == '_';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '$' || c == '_';
    }

    /**
     * Reads the clock only on every 101st call: checkRound++ >= 100 is first true when checkRound
     * is 100, and the counter is then reset to 0. With the default 30 seconds, the elapsed
     * milliseconds since execute began are compared against 30 * 1000 = 30000.
     */
    private void checkLoopTimeout() {
        if (this.checkRound++ >= 100) {
            // 100次更新一次计算时间
            long ts = System.currentTimeMillis() - this.startTime;
            if (ts >= loopTimeoutSeconds * 1000) {
                throw new RuntimeException(String.format("loop timeout: %d seconds", this.loopTimeoutSeconds));
            } else {
                this.checkRound = 0;
            }
        }
    }

    // debug事件钩子
    private void hookDebug(ScriptEngine engine, Bindings bindings) {
        // A script's debug(...) packs its arguments into a JS array and passes it to debugJS,
        // which logs them at info level and returns null.
        DebugHook debugHook = new DebugHook();
        bindings.put("__debugHook", debugHook);
        ScriptUtil.eval(engine, "var debug = function() { return __debugHook.debugJS(Array.prototype.slice.call(arguments)); };");
    }

    public static final class DebugHook {

        public Object debug(Object... args) {
            logger.info("DEBUG from script: " + Arrays.toString(args));
            return null;
        }

        /**
         * Converts the arguments array through the reflective ScriptObjectMirror handles, and a
         * non-array mirror is logged as a single value. Any reflection failure, or a conversion
         * that does not yield Object[], falls through to the plain Java checks below.
         */
        public Object debugJS(Object arguments) {
            try {
                if (clsScriptObjectMirror.isInstance(arguments)) {
                    Boolean isArray = (Boolean) isArrayMethod.invoke(arguments);
                    if (!isArray) {
                        return debug(arguments);
                    } else {
                        Object arrObj = toMethod.invoke(arguments, Object[].class);
                        if (arrObj instanceof Object[]) {
                            return debug((Object[]) arrObj);
                        }
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
            if (arguments instanceof Object[]) {
                return debug((Object[]) arguments);
            } else {
                return debug(arguments);
            }
        }

    }

    // --- JS对象转换 ------------------------------------------------------------------------------------------------

    public static final Object unwrapJSObject(Object obj) {
        // Object arrays are unwrapped in place, so the caller's own array is modified and returned
        // rather than copied.
        if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            for (int i = 0; i < array.length; i++) {
                Object element = array[i];
                element = NashornScriptEngine.unwrapJSObject(element);
                if (array[i] != element) {
                    array[i] = element; // 替换为解包后的对象
                }
            }
            return obj;
        } else {
            // Values that are not mirrors, and every value when Nashorn is absent, are returned as
            // they are.
            if (clsScriptObjectMirror != null && clsScriptObjectMirror.isInstance(obj)) {
                // 判断是否JS数组
                try {
                    Boolean isArray = (Boolean) isArrayMethod.invoke(obj);
                    if (isArray) {
                        // JS arrays become ArrayLists, and other JS objects become LinkedHashMaps
                        // that keep property order; nested values are unwrapped recursively. For
                        // example, [1,{a:[2]}] becomes a list holding 1 and a map {a=[2]}.
                        List<Object> list = new ArrayList<Object>(10);
                        // 获取所有值
                        Collection<Object> values = (Collection<Object>) valuesMethod.invoke(obj);
                        for (Object o : values) {
                            list.add(NashornScriptEngine.unwrapJSObject(o)); // 递归解包
                        }
                        return list;
                    } else {
                        // JS Object
                        Map<String, Object> map = new LinkedHashMap<String, Object>(10);
                        // 获取所有键值对
                        Set<Map.Entry<String, Object>> entries = (Set<Map.Entry<String, Object>>) entrySetMethod
                                .invoke(obj);
                        for (Map.Entry<String, Object> e : entries) {
                            // 递归解包值对
                            map.put(e.getKey(), NashornScriptEngine.unwrapJSObject(e.getValue()));
                        }
                        return map;
                    }
                } catch (Throwable e) {
                    // On any reflection failure, the original mirror is returned instead of a
                    // partly built result.
                    return obj;
                }
            } else {
                return obj;
            }
        }
    }

}
