// Stands in for the platform's prompt: a template whose {{name}} or {{a.b.c}} placeholders are filled
// from its variables (a missing or null value gives "").
package kd.ai.mindstack.agent.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.mindstack.agent.prompt.var.MapVarProvider;

public class Prompt {
    private static final Pattern VAR = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*}}");

    private final String template;
    private final MapVarProvider varProvider;

    public Prompt(String template) {
        this(template, new HashMap<>());
    }

    public Prompt(String template, Map<String, Object> vars) {
        this(template, new MapVarProvider(vars));
    }

    private Prompt(String template, MapVarProvider varProvider) {
        this.template = template;
        this.varProvider = varProvider;
    }

    /** Loads the template from the resource resName next to clazz. */
    public static Prompt load(String resName, Class<?> clazz, MapVarProvider varProvider) {
        try (InputStream in = clazz.getResourceAsStream(resName)) {
            if (in == null) {
                throw new IllegalArgumentException("prompt resource " + resName + " not found next to " + clazz.getName());
            }
            return new Prompt(new String(in.readAllBytes(), StandardCharsets.UTF_8), varProvider);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public MapVarProvider getVarProvider() {
        return varProvider;
    }

    public void param(String key, Object value) {
        varProvider.set(key, value);
    }

    public String render() {
        return render(varProvider);
    }

    public String render(MapVarProvider vars) {
        return VAR.matcher(template).replaceAll(m -> Matcher.quoteReplacement(Objects.toString(vars.getByExpression(m.group(1)), "")));
    }

    @Override
    public String toString() {
        return render();
    }
}
