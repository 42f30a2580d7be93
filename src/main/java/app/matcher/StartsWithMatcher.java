/*
 * Matches when the input begins with the stored prefix, with case ignored by lowercasing both in
 * the English locale.
 */
package app.matcher;

import java.util.Locale;

public class StartsWithMatcher extends StringMatcher {
    private String prefix;

    StartsWithMatcher(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean matches(String input) {
        return input.toLowerCase(Locale.ENGLISH).startsWith(prefix.toLowerCase(Locale.ENGLISH));
    }
}
