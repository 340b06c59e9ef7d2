// Stands in for the platform's variable source of prompt expressions.
package kd.ai.mindstack.agent.prompt.var;

public interface VarGettable {

    Object getVar(String name);
}
