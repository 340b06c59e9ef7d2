/*
 * Comparison operators, each pairing a lower-case function name with the SQL text placed between
 * column and value; word operators carry their own surrounding spaces so they can be concatenated
 * directly, symbols do not.
 */
package kd.ai.ergraph.structure.condition;

/**
 * condition predicate
 */
public enum CP {
    LT("lt", "<"),
    LE("le", "<="),
    GT("gt", ">"),
    GE("ge", ">="),
    EQ("eq", "="),
    NE("ne", "!="),
    LIKE("like", " LIKE "),
    UNLIKE("unlike", " NOT LIKE "),
    WITHIN("within", " IN "),
    WITHOUT("without", " NOT IN "),
    BETWEEN("between", " BETWEEN "),
    OUTSIDE("outside", " NOT BETWEEN "),
    ;

    private final String func;
    private final String cp;

    CP(String func, String cp) {
        this.func = func;
        this.cp = cp;
    }

    public String getCp() {
        return cp;
    }

    public String getFunctionName() {
        return func;
    }
}
