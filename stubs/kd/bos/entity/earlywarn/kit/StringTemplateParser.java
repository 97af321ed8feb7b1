// Stand-in for the host platform's StringTemplateParser: replaces the ${name} macros of a template.
package kd.bos.entity.earlywarn.kit;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplateParser {

    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)}");

    /** Each macro is replaced by what the resolver gives for its name (null gives ""). */
    public String parse(String template, Function<String, String> resolver) {
        Matcher matcher = MACRO.matcher(template);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String value = resolver.apply(matcher.group(1).trim());
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
