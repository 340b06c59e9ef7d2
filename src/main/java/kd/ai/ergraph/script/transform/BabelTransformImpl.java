/*
 * Turns ES6 script text into ES5 by running Babel inside its own Nashorn engine, which is loaded
 * once in the constructor. transform puts the input into the engine binding __input and evaluates
 * Babel.transform with the es2015 preset, returning the code string.
 */
package kd.ai.ergraph.script.transform;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * 用Babel将ES6脚本转换为ES5，每个实例持有一个加载了Babel的Nashorn引擎
 *
 * @see BabelTransformPool
 */
final class BabelTransformImpl implements BabelTransform {

    private ScriptEngine engine;

    BabelTransformImpl(String babelScript) {
        this.engine = new NashornScriptEngineFactory().getScriptEngine();
        eval(babelScript);
    }

    @Override
    public String transform(String script) {
        // Passing the source as a binding means it never has to be escaped into the evaluated
        // expression.
        engine.put("__input", script);
        return (String) eval("Babel.transform(__input, {presets: ['es2015']}).code");
    }

    @Override
    public Object eval(String script) {
        try {
            return engine.eval(script);
        } catch (ScriptException e) {
            throw new RuntimeException("Babel failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        engine = null;
    }
}
