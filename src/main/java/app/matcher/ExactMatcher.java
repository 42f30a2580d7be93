/*
 * Matches only when the input equals the expected text, ignoring case; a null input never matches.
 */
package app.matcher;

public class ExactMatcher extends StringMatcher {
    private String expected;

    ExactMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    public boolean matches(String input) {
        return expected.equalsIgnoreCase(input);
    }
}
