/*
 * Builds the StringMatcher for a pattern text and match type; callers then call matches and, for
 * both template types, read captures through getVariables. A null pattern yields null.
 */
package app.matcher;

public class MatcherFactory {

    public enum MatchType {
        /**
         * CONTAINS_ONE builds ContainsAnyMatcher and SUBSTRING builds ContainsMatcher.
         */
        EXACT, REGEX, CONTAINS_ALL, CONTAINS_ONE, START_WITH, END_WITH, SUBSTRING, TEMPLATE, ENHANCED_TEMPLATE
    }

    public static StringMatcher create(String input, MatchType type) {
        if (input == null) {
            return null;
        }
        // A null type throws NullPointerException here, as switching on a null enum does.
        switch (type) {
            case EXACT:
                return new ExactMatcher(input);
            case REGEX:
                return new RegexMatcher(input);
            case CONTAINS_ALL:
                return new ContainsAllMatcher(input);
            case CONTAINS_ONE:
                return new ContainsAnyMatcher(input);
            case START_WITH:
                return new StartsWithMatcher(input);
            case END_WITH:
                return new EndsWithMatcher(input);
            case SUBSTRING:
                return new ContainsMatcher(input);
            case TEMPLATE:
                return new TemplateMatcher(input);
            case ENHANCED_TEMPLATE:
                return new EnhancedTemplateMatcher(input);
            default:
                return null;
        }
    }
}
