/*
 * Reports a match only when each space-separated pattern word occurs as a whole input word,
 * ignoring case and word order.
 */
package app.matcher;

import java.util.Arrays;
import java.util.Locale;

public class ContainsAllMatcher extends StringMatcher {
    private String pattern;

    ContainsAllMatcher(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(String input) {
        // Example: pattern "red car" matches "my Red car" but not "redcar".
        String[] patternWords = pattern.toLowerCase(Locale.ENGLISH).split(" ");
        String[] inputWords = input.toLowerCase(Locale.ENGLISH).split(" ");
        for (String word : patternWords) {
            if (!Arrays.asList(inputWords).contains(word)) {
                return false;
            }
        }
        return true;
    }
}
