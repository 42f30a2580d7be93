package app.matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Template whose text is a regex; the <name> tags name its capture groups in order.
public class EnhancedTemplateMatcher extends StringMatcher {
    private String template;
    private List<String> variableNames = new ArrayList<>();
    private Map<String, String> variables = new HashMap<>();

    EnhancedTemplateMatcher(String template) {
        this.template = template;
        // extract variable names inside <> angled brackets
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(template);
        // Tag names are kept in order of appearance and later paired with groups 1, 2, ... by
        // position.
        while (matcher.find()) {
            variableNames.add(matcher.group(1));
        }
        String tempTemplate = template;
        // remove the <name> tags so the rest can be compiled as a regex
        for (String varName : variableNames) {
            // This removes every occurrence of the tag, so a repeated name leaves later passes
            // with nothing to remove.
            tempTemplate = tempTemplate.replace("<" + varName + ">", "");
        }
        this.template = tempTemplate;
    }

    // returns the groups of every match, each as [0]: whole match, [1]: group 1, [2]: group 2, ...
    private List<String[]> findAllGroups(String str, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        // The group count comes from the pattern, so it is known before any find; an unmatched
        // group yields null.
        int groupCount = matcher.groupCount();
        int totalCount = groupCount + 1;
        List<String[]> groupsList = new ArrayList<>();
        while (matcher.find()) {
            String[] groups = new String[totalCount];
            for (int i = 0; i < totalCount; i++) {
                groups[i] = matcher.group(i);
            }
            groupsList.add(groups);
        }
        return groupsList;
    }

    // checks whether the template compiles as a regex once its <name> tags are removed
    public static boolean isValidTemplate(String template) {
        List<String> variableNames = new ArrayList<>();
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            variableNames.add(matcher.group(1));
        }
        for (String varName : variableNames) {
            template = template.replace("<" + varName + ">", "");
        }
        try {
            Pattern.compile(template);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean matches(String input) {
        // make sure there's no residual data
        if (!variables.isEmpty()) {
            variables.clear();
        }
        // A template that does not compile as a regex throws here and is reported as no match.
        try {
            Pattern pattern = Pattern.compile(template, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                List<String[]> groups = findAllGroups(input, template);
                // pairs each variable name, with a leading %, with its group value in order
                for (int i = 0; i < groups.size(); i++) {
                    for (int j = 0; j < variableNames.size(); j++) {
                        if (groups.get(i).length > j + 1) { // make sure it doesnt exceed the regex groups (in case capturing parentheses are missing)
                            variables.put("%" + variableNames.get(j), groups.get(i)[j + 1]); // group 0 is the whole match, so variables start at group 1
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public Map<String, String> getVariables() {
        // A copy is returned, so callers cannot change the stored values; the next matches call
        // clears them.
        return new HashMap<>(variables);
    }

}
