/*
 * Refuses a script before it runs when one of a fixed list of regular expressions matches it:
 * access to Java classes or packages, loading or evaluating code, exiting the host, and reflection
 * names. Rules are tried in order, and the first match is logged and thrown as SecurityException
 * with its reason and the matched text.
 */
package kd.ai.ergraph.script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 脚本安全扫描：执行前拒绝访问Java类、宿主环境或动态执行代码的脚本
 */
public final class ScriptSecurityScanner {

    private static final Log logger = LogFactory.getLog(ScriptSecurityScanner.class);

    // 不以 . 或标识符字符开头，排除 a.java. 这类属性访问
    private static final String FREE = "(?<![\\w$.])";

    /**
     * Each row is {Pattern, reason}. The reflection rule has no FREE prefix, so names such as
     * getClass or constructor are refused even after a dot, as in a.getClass().
     */
    private static final Object[][] RULES = {
            {Pattern.compile(FREE + "Java\\s*[.\\[]"), "access to Java classes (Java.type/Java.*)"},
            {Pattern.compile(FREE + "Packages\\b"), "access to Java packages (Packages)"},
            {Pattern.compile(FREE + "(java|javax|javafx|jdk|sun|com|org|net|edu)\\s*\\."), "direct access to Java packages"},
            {Pattern.compile(FREE + "(load|loadWithNewGlobal|exit|quit|eval|Function)\\s*\\("), "loading, evaluating code or exiting the host"},
            {Pattern.compile("\\b(__proto__|constructor|getClass|getClassLoader|forName)\\b|\\.\\s*class\\b"), "reflection"},
    };

    private ScriptSecurityScanner() {
    }

    /**
     * 校验脚本，不安全时抛出 SecurityException
     */
    public static void validate(String script) {
        for (Object[] rule : RULES) {
            Matcher matcher = ((Pattern) rule[0]).matcher(script);
            if (matcher.find()) {
                logger.warn("[ERGraph] script refused: {}, found: {}", rule[1], matcher.group());
                throw new SecurityException("Script refused: " + rule[1] + ", found: " + matcher.group());
            }
        }
    }
}
