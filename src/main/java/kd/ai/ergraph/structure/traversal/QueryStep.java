/*
 * One traversal step: a StepType with its raw parameters. The step can render its parameters as a
 * SQL condition, and it reports whether it switches tables and how it changes the tracked label.
 */
package kd.ai.ergraph.structure.traversal;

import kd.ai.ergraph.script.ERGraphScriptEngine;
import kd.ai.ergraph.structure.condition.Condition;
import kd.ai.ergraph.structure.condition.ConditionImpl;
import kd.ai.ergraph.utils.SQLUtil;

class QueryStep {
    StepType type;
    Object[] parameters;

    QueryStep(StepType type, Object... parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    /**
     * Converts script-engine values to Java objects in place. Conditions are cast to ConditionImpl
     * and unwrap their own contents, and null entries stay null.
     */
    void unwrapJSObject() {
        if (!isEmptyParameters()) {
            for (int i = 0; i < parameters.length; ++i) {
                Object p = parameters[i];
                if (p instanceof Condition) {
                    ((ConditionImpl) p).unwrapJSObject();
                } else if (p != null) {
                    parameters[i] = ERGraphScriptEngine.toJavaObject(p);
                }
            }
        }
    }

    /**
     * True for a vertex or edge start step that has no ids to restrict it.
     */
    boolean isEmptyStart() {
        return (type == StepType.VERTEX_START || type == StepType.EDGE_START) && isEmptyParameters();
    }

    boolean isEmptyParameters() {
        return parameters == null || parameters.length == 0;
    }

    void appendId(StringBuilder sql, String linkField) {
        append(linkField, false, sql);
    }

    void appendString(StringBuilder sql, String linkField) {
        append(linkField, true, sql);
    }

    /**
     * When no Condition is among the parameters, all values go into one IN clause on linkField.
     * linkField is a link word plus a field, such as " AND fid". When there are conditions and
     * several parameters, linkField is split on whitespace to build AND(cond OR fid IN ...), so
     * each plain value is OR'ed with the conditions.
     */
    void append(String linkField, boolean withQuotation, StringBuilder sql) {
        if (isEmptyParameters()) return;
        boolean withCondition = false;
        for (Object parameter : parameters) {
            if (parameter instanceof Condition) {
                withCondition = true;
                break;
            }
        }
        if (withCondition) {
            // 单个条件直接生成，多个参数之间以 OR 连接
            if (parameters.length == 1) {
                sql.append(((Condition)parameters[0]).toSQL(linkField));
                return;
            }
            String[] parts = linkField.trim().split("\\s+");
            String link = parts[0], field = parts[1]; // LINK field
            int i = 0;
            sql.append(link).append('(');
            for (Object parameter : parameters) {
                if (i++ > 0) sql.append(" OR ");
                if (parameter instanceof Condition) {
                    sql.append(((Condition)parameter).toSQL(field));
                } else {
                    SQLUtil.appendIn(field, new Object[]{parameter}, withQuotation, sql);
                }
            }
            sql.append(')');
        } else {
            SQLUtil.appendIn(linkField, parameters, withQuotation, sql);
        }
    }

    /**
     * True for the nine navigation step types; filter and result steps return false.
     */
    boolean switchQueryTable() {
        switch (type) {
            case OUT:
            case IN:
            case BOTH:
            case OUT_E:
            case IN_E:
            case BOTH_E:
            case IN_V:
            case OUT_V:
            case BOTH_V:
                return true;
        }
        return false;
    }

    /**
     * Threads the current label through the steps. A HAS_LABEL step replaces it with its first
     * parameter, and any other step passes it on unchanged.
     */
    String keepLabelFilter(String lastLabel) {
        if (type == StepType.HAS_LABEL) {
            lastLabel = (String)parameters[0];
        }
        return lastLabel;
    }
}
