/*
 * Filter condition over one value that renders itself as SQL. toSQL compares against a column
 * named by the caller. toHasSQL picks the column from the property's data type and may use the
 * graph to widen string matches. and and or attach further conditions to form a chain.
 */
package kd.ai.ergraph.structure.condition;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.DataType;

public interface Condition {

    /**
     * to sql string
     *
     * @param linkField link field name
     * @return sql string
     */
    String toSQL(String linkField);

    /**
     * to has sql
     *
     * @param dataType             element label data type
     * @param elementPropertyKey   element property key
     * @param elementPropertyLabel element property label
     * @param g                    ERGraph
     * @return has sql
     */
    String toHasSQL(DataType dataType, String elementPropertyKey, String elementPropertyLabel, ERGraph g);

    /**
     * and condition
     *
     * @param condition another condition
     * @return Condition
     */
    Condition and(Condition condition);

    /**
     * or condition
     *
     * @param condition another condition
     * @return Condition
     */
    Condition or(Condition condition);
}
