package kd.ai.ergraph.structure.condition;

/**
 * support variable function to required generic Condition
 */
@FunctionalInterface
public interface VariableFunction {
    /**
     * @param parameters args
     * @return Condition
     */
    Condition apply(Object... parameters);
}
