/*
 * Matches the whole input, ignoring case, against a literal template whose <name> tags each stand
 * for a non-empty wildcard. Each matches call rebuilds the regex: it collects tag names, escapes
 * metacharacters, swaps each tag for a lazy group and stores each group's text under "%" plus its
 * name. getVariables returns a copy of what the latest matches call stored.
 */
package app.matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateMatcher extends StringMatcher {
    private final String template;
    private Map<String, String> variables = new HashMap<>();

    TemplateMatcher(String template) {
        this.template = template;
    }

    // Helper method to extract variable placeholders from the template
    public static List<String> extractPlaceholders(String template) {
        // Returns the names with the % prefix, the same keys that matches stores in variables.
        List<String> placeholders = new ArrayList<>();
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            placeholders.add("%" + matcher.group(1));
        }
        return placeholders;
    }

    @Override
    public boolean matches(String input) {
        List<String> variableNames = new ArrayList<>();
        if (!variables.isEmpty()) {
            variables.clear();
        }
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            variableNames.add(matcher.group(1));
        }
        // Angle brackets are not in the escaped set, so the <name> tags survive to be replaced
        // next.
        String regexTemplate = "(?i)" + template.replaceAll("([?.*+|()^$\\[\\]\\{\\}\\\\])", "\\\\$1"); // escape regex metacharacters
        for (String varName : variableNames) {
            // Example: "hi <who>!" becomes "(?i)hi (.+?)!", so "Hi Bob!" yields %who = Bob.
            regexTemplate = regexTemplate.replaceAll("<" + varName + ">", "(.+?)");
        }

        Pattern regexPattern = Pattern.compile(regexTemplate);
        Matcher regexMatcher = regexPattern.matcher(input);
        if (regexMatcher.matches()) {
            int i = 0;
            // groups are numbered in the order the variables appear in the template
            for (String varName : variableNames) {
                try {
                    variables.put("%" + varName, regexMatcher.group(i + 1));
                    i++;
                }
                catch (Exception e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getVariables() {
        return new HashMap<>(variables);
    }

}
