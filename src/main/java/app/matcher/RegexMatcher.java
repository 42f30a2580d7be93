/*
 * Matches only when the entire input fits the regex, case-sensitively; the pattern is recompiled
 * on each call.
 */
package app.matcher;

public class RegexMatcher extends StringMatcher {
    private String regex;

    RegexMatcher(String regex) {
        this.regex = regex;
    }

    @Override
    public boolean matches(String input) {
        return input.matches(regex);
    }
}
