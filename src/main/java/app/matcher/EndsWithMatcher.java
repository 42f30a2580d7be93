/*
 * Matches when the input ends with the stored suffix, with case ignored by lowercasing both
 * strings in the English locale.
 */
package app.matcher;

import java.util.Locale;

public class EndsWithMatcher extends StringMatcher {
    private String suffix;

    EndsWithMatcher(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean matches(String input) {
        return input.toLowerCase(Locale.ENGLISH).endsWith(suffix.toLowerCase(Locale.ENGLISH));
    }
}
