/*
 * Binds an ERGraph instance, a chat session id and a context map into a Nashorn engine, and
 * exposes condition-building functions and Java type aliases to scripts. The engine and its
 * bindings are built lazily on the first execute. After that, ensureInitEngine re-puts the
 * "context" binding on every run, which lets executeByTempContext swap in a per-call map. While a
 * script runs, the instance is published in a thread-local, so Java objects created from the
 * script can reach the session id through get().
 */
package kd.ai.ergraph.script;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.script.flow.ScriptFlow;
import kd.ai.ergraph.structure.condition.CP;
import kd.ai.ergraph.structure.condition.Condition;
import kd.ai.ergraph.structure.condition.Conditions;
import kd.ai.ergraph.structure.condition.VariableFunction;
import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.StringUtil;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.bos.orm.query.QFilter;

public final class ERGraphScriptEngineImpl extends NashornScriptEngine implements ERGraphScriptEngine {

    /**
     * Set only for the duration of execute on the calling thread; get() returns null outside a
     * running script or on any other thread.
     */
    private static final ThreadLocal<ERGraphScriptEngineImpl> th = new ThreadLocal<>();

    public static ERGraphScriptEngineImpl get() {
        return th.get();
    }

    private final ERGraph g;

    // 会话id
    private final String chatSessionId;
    // 上下文
    private final Map<String, Object> context;

    private Map<String, Object> tempContext;

    public ERGraphScriptEngineImpl(ERGraph g) {
        // Without a caller-supplied session id, a generated "EMPTY_"-prefixed id satisfies the
        // non-blank rule, and the context is an immutable empty map.
        this(g, "EMPTY_" + IDUtil.stringId(), Collections.emptyMap());
    }

    public ERGraphScriptEngineImpl(ERGraph g, String chatSessionId, Map<String, Object> context) {
        this.g = g;
        this.chatSessionId = chatSessionId;
        this.context = context;
        // The fields are assigned before this check, but the exception still aborts construction,
        // so no instance with a blank session id is ever returned.
        if (StringUtil.isNullOrBlank(chatSessionId)) {
            throw new IllegalArgumentException("chatSessionId can not be empty");
        }
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public Object execute(String script) {
        try {
            // Published before running so that script-created objects can call get(); removed in
            // finally, even when the script throws, so the thread keeps no stale reference.
            th.set(this);
            return super.execute(script);
        } finally {
            th.remove();
        }
    }

    /**
     * Synchronized because tempContext is instance state that ensureInitEngine reads during
     * execute, so two temp-context calls on one instance cannot see each other's map. Clearing it
     * in finally makes the next plain execute fall back to the constructor's context.
     */
    public synchronized Object executeByTempContext(String script, Map<String, Object> tempContext) {
        this.tempContext = tempContext;
        try {
            return execute(script);
        } finally {
            this.tempContext = null;
        }
    }

    @Override
    protected boolean isES6Supported() {
        return this.g.option().isES6Supported();
    }

    @Override
    protected void ensureInitEngine() {
        super.ensureInitEngine();
        // Runs on every execute, because the parent method returns early once the engine exists.
        // The "context" binding is therefore always the current tempContext, or the fixed context
        // when that is null.
        getBindings().put("context",
                this.tempContext == null ? this.context : this.tempContext);
    }

    @Override
    protected void initBindings(ScriptEngine engine, Bindings bindings) {
        // Scripts see the graph as "g". The remaining entries map comparison names to Conditions
        // factories, with gte, lte and neq as extra aliases for ge, le and ne.
        bindings.put("g", this.g);
        bindings.put(CP.GT.getFunctionName(), (Function<Object, Condition>) Conditions::gt);
        bindings.put(CP.GE.getFunctionName(), (Function<Object, Condition>) Conditions::ge);
        bindings.put("gte", (Function<Object, Condition>) Conditions::ge);

        bindings.put(CP.LT.getFunctionName(), (Function<Object, Condition>) Conditions::lt);
        bindings.put(CP.LE.getFunctionName(), (Function<Object, Condition>) Conditions::le);
        bindings.put("lte", (Function<Object, Condition>) Conditions::le);

        bindings.put(CP.EQ.getFunctionName(), (Function<Object, Condition>) Conditions::eq);
        bindings.put(CP.NE.getFunctionName(), (Function<Object, Condition>) Conditions::ne);
        bindings.put("neq", (Function<Object, Condition>) Conditions::ne);
        bindings.put(CP.LIKE.getFunctionName(), (Function<Object, Condition>) Conditions::like);
        bindings.put(CP.UNLIKE.getFunctionName(), (Function<Object, Condition>) Conditions::unlike);
        // Variadic: the first argument becomes the start value and the remaining ones a copied
        // tail, so within(1, 2, 3) calls Conditions.within(1, [2, 3]). Calling it with no
        // arguments throws.
        bindings.put(CP.WITHIN.getFunctionName(), (VariableFunction) args -> {
            if (args.length == 0) {
                throw new IllegalArgumentException(CP.WITHIN.getFunctionName() + " requires at least one argument");
            }
            Object start = args[0];
            Object[] rest = Arrays.copyOfRange(args, 1, args.length);
            return Conditions.within(start, rest);
        });
        bindings.put(CP.WITHOUT.getFunctionName(), (VariableFunction) args -> {
            if (args.length == 0) {
                throw new IllegalArgumentException(CP.WITHOUT.getFunctionName() + " requires at least one argument");
            }
            Object start = args[0];
            Object[] rest = Arrays.copyOfRange(args, 1, args.length);
            return Conditions.without(start, rest);
        });
        bindings.put(CP.BETWEEN.getFunctionName(), (BiFunction<Object, Object, Condition>) Conditions::between);
        bindings.put(CP.OUTSIDE.getFunctionName(), (BiFunction<Object, Object, Condition>) Conditions::outside);
    }

    @Override
    protected void preScript(ScriptEngine engine) {
        // The parent calls this once, at the end of engine setup, so the Java.type aliases below
        // exist before any user script runs.
        ScriptUtil.eval(engine, preScript.toString());
    }

    /**
     * Filled once in the static block and only read afterwards. Each appended statement declares a
     * global script variable bound to a Java class, for example var
     * ArrayList=Java.type('java.util.ArrayList');.
     */
    private static final StringBuilder preScript = new StringBuilder(1024);

    static {
        preScript.append("var ERGraph=Java.type('").append(ERGraph.class.getName()).append("');");
        preScript.append("var Agent=Java.type('").append(ScriptAgent.class.getName()).append("');");
        preScript.append("var Prompt=Java.type('").append(ScriptPrompt.class.getName()).append("');");
        preScript.append("var Flow=Java.type('").append(ScriptFlow.class.getName()).append("');");
        preScript.append("var UserMessage=Java.type('").append(UserMessage.class.getName()).append("');");
        preScript.append("var SystemMessage=Java.type('").append(SystemMessage.class.getName()).append("');");
        preScript.append("var AIMessage=Java.type('").append(AIMessage.class.getName()).append("');");
        preScript.append("var Repository=Java.type('").append(ScriptRepository.class.getName()).append("');");
        preScript.append("var QFilter=Java.type('").append(QFilter.class.getName()).append("');");
        preScript.append("var ArrayList=Java.type('java.util.ArrayList');");
        preScript.append("var HashMap=Java.type('java.util.HashMap');");
        preScript.append("var HashSet=Java.type('java.util.HashSet');");
        preScript.append("var Timer=Java.type('").append(ScriptTimer.class.getName()).append("');");
        preScript.append("var Util=Java.type('").append(ScriptUtil.class.getName()).append("');");
    }

}
