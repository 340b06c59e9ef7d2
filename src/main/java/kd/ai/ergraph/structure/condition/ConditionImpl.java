/*
 * Condition holding an operator, its parameters and an ordered chain of further conditions joined
 * by AND or OR. toSQL renders its own comparison through SQLUtil and then each chained part.
 * toHasSQL does the same for a property value, but turns string comparisons into substring LIKE
 * tests widened by similar values from the graph. and and or mutate this object, while
 * unwrapJSObject rewrites script-side parameters into Java values.
 */
package kd.ai.ergraph.structure.condition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.script.ERGraphScriptEngine;
import kd.ai.ergraph.utils.SQLUtil;
import kd.ai.ergraph.utils.Tuple;

public final class ConditionImpl implements Condition {
    private final CP cp;
    /**
     * Not final because unwrapJSObject may swap in a new array.
     */
    private Object[] parameters;
    /**
     * Each entry pairs the connector text with a chained condition; entries render in insertion
     * order with no operator precedence, so a.and(b).or(c) reads a AND b OR c.
     */
    private final List<Tuple<String, Condition>> andOrList = new ArrayList<>();

    ConditionImpl(CP cp, Object... parameters) {
        this.cp = cp;
        this.parameters = parameters;
    }

    @Override
    public String toSQL(String linkField) {
        StringBuilder sql = new StringBuilder(32);
        SQLUtil.appendCP(linkField, cp, parameters, sql);
        for (Tuple<String, Condition> tuple : andOrList) {
            // Chained conditions are cast to ConditionImpl to reach their own chains.
            ConditionImpl condition = (ConditionImpl) tuple.getValue();
            sql.append(tuple.getKey());
            // A chained condition is parenthesised only when it has its own chain, so
            // eq(1).or(eq(2).and(eq(3))) renders as the first comparison OR (second AND third).
            if (condition.andOrList.isEmpty()) {
                sql.append(condition.toSQL(linkField));
            } else {
                sql.append('(').append(condition.toSQL(linkField)).append(')');
            }
        }
        return sql.toString();
    }

    @Override
    public String toHasSQL(DataType dataType, String elementPropertyKey, String elementPropertyLabel, ERGraph g) {
        String linkField = SQLUtil.getFieldName(dataType);

        // 非文本属性直接跟普遍condition一样处理
        if (dataType != DataType.String) {
            // Non-string types keep the plain comparison on the column chosen above, so any
            // operator works there.
            return toSQL(linkField);
        }

        // 文本属性用相似属性值做扩展

        StringBuilder sql = new StringBuilder(128);
        // String properties support only equality, LIKE and membership operators; range operators
        // reach the exception below.
        if (cp == CP.EQ || cp == CP.NE || cp == CP.LIKE || cp == CP.UNLIKE || cp == CP.WITHIN || cp == CP.WITHOUT) {

            // Positive operators become one substring LIKE per parameter joined by OR, so EQ on a
            // string matches any value containing the parameter; a null parameter becomes IS NULL,
            // and single quotes are doubled.
            if (cp == CP.EQ || cp == CP.WITHIN || cp == CP.LIKE) {
                int c = 0;
                Set<String> inValueSet = new HashSet<>();
                sql.append('(');
                for (Object parameter : parameters) {
                    if (c++ > 0) {
                        sql.append(" OR ");
                    }
                    if (parameter == null) {
                        sql.append("fstring IS NULL");
                    } else {
                        sql.append("fstring").append(" LIKE '%").append(String.valueOf(parameter).replace("'", "''")).append("%'");
                        // Similar values for all parameters gather in one set, which drops
                        // duplicates and any value equal to its own parameter; parameter NY with
                        // similar values NY and New York adds only New York to the IN list.
                        List<String> similarValues = g.getSimilarProperties(String.valueOf(parameter), elementPropertyLabel);
                        if (!similarValues.isEmpty()) {
                            for (String item : similarValues) {
                                if (item.equals(parameter)) {
                                    continue;
                                }
                                inValueSet.add(item);
                            }
                        }
                    }
                }

                if (!inValueSet.isEmpty()) {
                    SQLUtil.appendIn(" OR fstring ", inValueSet.toArray(), true, sql);
                }
                sql.append(')');
            } else {
                // Negative operators mirror the branch above: NOT LIKE per parameter joined by
                // AND, IS NOT NULL for null, and similar values excluded through NOT IN.
                int c = 0;
                Set<String> inValueSet = new HashSet<>();
                sql.append('(');
                for (Object parameter : parameters) {
                    if (c++ > 0) {
                        sql.append(" AND ");
                    }
                    if (parameter == null) {
                        sql.append("fstring IS NOT NULL");
                    } else {
                        sql.append("fstring").append(" NOT LIKE '%").append(String.valueOf(parameter).replace("'", "''")).append("%'");
                        List<String> similarValues = g.getSimilarProperties(String.valueOf(parameter), elementPropertyLabel);
                        if (!similarValues.isEmpty()) {
                            for (String item : similarValues) {
                                if (item.equals(parameter)) {
                                    continue;
                                }
                                inValueSet.add(item);
                            }
                        }
                    }
                }

                if (!inValueSet.isEmpty()) {
                    SQLUtil.appendNotIn(" AND fstring ", inValueSet.toArray(), true, sql);
                }
                sql.append(')');
            }
        } else {
            throw new UnsupportedOperationException("property " + elementPropertyKey + " not supported CP: " + cp);
        }

        // Chained parts go through toHasSQL with the same property, so on a string property every
        // chained operator must also be string-supported or the exception is thrown.
        for (Tuple<String, Condition> tuple : andOrList) {
            ConditionImpl condition = (ConditionImpl) tuple.getValue();
            sql.append(tuple.getKey());
            if (condition.andOrList.isEmpty()) {
                sql.append(condition.toHasSQL(dataType, elementPropertyKey, elementPropertyLabel, g));
            } else {
                sql.append('(').append(condition.toHasSQL(dataType, elementPropertyKey, elementPropertyLabel, g)).append(')');
            }
        }

        return sql.toString();
    }

    @Override
    public Condition and(Condition condition) {
        // Appends to this condition and returns it, so chaining always extends the first
        // condition, and a condition shared between chains changes in all of them.
        this.andOrList.add(new Tuple<>(" AND ", condition));
        return this;
    }

    @Override
    public Condition or(Condition condition) {
        this.andOrList.add(new Tuple<>(" OR ", condition));
        return this;
    }

    public CP getCp() {
        return cp;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * convert script objects to Java objects; a single list parameter is expanded into the parameters
     */
    public void unwrapJSObject() {
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] != null) {
                    Object converted = ERGraphScriptEngine.toJavaObject(parameters[i]);
                    // Only values the converter returned as a different object are replaced.
                    if (parameters[i] != converted) {
                        // A lone parameter that converts to a List is spread into the parameters,
                        // as when a script passes an array to within. If every item is a Number
                        // with numeric text, the items become BigDecimal, so 1 and 2.5 give
                        // BigDecimal 1 and 2.5; otherwise the items are kept as converted.
                        if (parameters.length == 1 && converted instanceof List) {
                            boolean isNumber = true;
                            for (Object item : (List<?>) converted) {
                                if (!(item instanceof Number) || !SQLUtil.isNumberString(String.valueOf(item))) {
                                    isNumber = false;
                                    break;
                                }
                            }
                            if (isNumber) {
                                Object[] ns = new Object[((List<?>) converted).size()];
                                int j = 0;
                                for (Object item : (List<?>) converted) {
                                    ns[j++] = new BigDecimal(String.valueOf(item));
                                }
                                parameters = ns;
                            } else {
                                parameters = ((List<?>) converted).toArray();
                            }
                        } else {
                            parameters[i] = converted;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ConditionImpl{" +
                "cp=" + cp +
                ", parameters=" + Arrays.toString(parameters) +
                ", andOrList=" + andOrList +
                '}';
    }

}
