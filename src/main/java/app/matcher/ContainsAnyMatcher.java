/*
 * Reports a match as soon as any space-separated pattern word equals some input word, ignoring
 * case; returns false when none do.
 */
package app.matcher;

public class ContainsAnyMatcher extends StringMatcher {
    private String pattern;

    ContainsAnyMatcher(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(String input) {
        String[] patternWords = pattern.split(" ");
        String[] inputWords = input.split(" ");
        for (String patternWord : patternWords) {
            for (String inputWord : inputWords) {
                // Example: pattern "cat dog" matches "hot DOG".
                if (inputWord.equalsIgnoreCase(patternWord)) {
                    return true;
                }
            }
        }
        return false;
    }
}
