// Stands in for the platform's prompt variables: a map, read by dotted expressions such as a.b.c that
// step through maps, VarGettable objects, list indexes, objects with get(String) and bean properties.
package kd.ai.mindstack.agent.prompt.var;

import com.alibaba.fastjson.JSONPath;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class MapVarProvider {
    private final Map<String, Object> vars;

    public MapVarProvider(Map<String, Object> vars) {
        this.vars = vars;
    }

    public boolean isEmpty() {
        return vars.isEmpty();
    }

    public Set<String> keySet() {
        return vars.keySet();
    }

    public Object get(String key) {
        return vars.get(key);
    }

    public MapVarProvider set(String key, Object value) {
        vars.put(key, value);
        return this;
    }

    public Object getByExpression(String expression) {
        String[] names = expression.split("\\.");
        Object value = vars.get(names[0]);
        for (int i = 1; i < names.length && value != null; i++) {
            value = property(value, names[i]);
        }
        return value;
    }

    private static Object property(Object obj, String name) {
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(name);
        }
        if (obj instanceof VarGettable) {
            return ((VarGettable) obj).getVar(name);
        }
        if (obj instanceof List && StringUtils.isNumeric(name)) {
            return ((List<?>) obj).get(Integer.parseInt(name));
        }
        Method get = MethodUtils.getAccessibleMethod(obj.getClass(), "get", String.class);
        if (get != null) {
            try {
                return get.invoke(obj, name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + name + " of " + obj.getClass().getName(), e);
            }
        }
        return JSONPath.eval(obj, "$." + name);
    }
}
