// Stands in for the platform's code rule: the number prefix configured for a form.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
