/*
 * Holds one row of an entity as a name-to-value map, exposes it as prompt variables through
 * getVar, and fills in expression attributes the row lacks.
 */
package kd.ai.ergraph.schema;

import java.util.HashMap;
import java.util.Map;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.structure.AbstractERGraph;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.VarGettable;

/**
 * 数据行
 */
public class RowData implements VarGettable {
    private Entity entity;
    private final Map<String, Object> dataMap = new HashMap<>();

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Map<String, Object> getData() {
        return dataMap;
    }

    public long getId() {
        // The id sits under the constant key "id"; the cast needs a Long there, and a missing id
        // fails on unboxing.
        return (Long) dataMap.get(entity.getPk());
    }

    public void setId(long id) {
        dataMap.put(entity.getPk(), id);
    }

    public <T> T get(String key) {
        return (T) dataMap.get(key);
    }

    public void set(String key, Object value) {
        dataMap.put(key, value);
    }

    public Object getVar(String name) {
        return dataMap.get(name);
    }

    /**
     * Each expression attribute absent from the map is computed and stored at once, so it can feed
     * later expressions in the attribute map's iteration order. Keys already present, even with
     * null values, are never overwritten.
     */
    public void evalExpression(ERGraph g) {
        for (Attribute attr : entity.getAttributes()) {
            if (attr.isExpression()) {
                String name = attr.getName();
                if (!dataMap.containsKey(name)) {
                    //当前实体里不存在此属性，那么就执行表达式
                    String expr = attr.getExpression();

                    // "script:" is seven characters, so "script:a+b" runs "a+b" on the graph's
                    // shared engine, and g must be an AbstractERGraph. Other expressions are
                    // rendered as templates over the row.
                    if (expr.startsWith("script:")) {
                        String script = expr.substring(7);
                        String value = ((AbstractERGraph) g).executeScriptBySharedEngine(script, dataMap);
                        dataMap.put(name, value);
                    } else {
                        Prompt prompt = new Prompt(expr, dataMap);
                        dataMap.put(name, prompt.render());
                    }
                }
            }
        }
    }
}
