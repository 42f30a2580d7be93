/*
 * Matches when the stored substring occurs anywhere in the input, with both sides lowercased in
 * the English locale so case is ignored.
 */
package app.matcher;

import java.util.Locale;

public class ContainsMatcher extends StringMatcher {
    private String substring;

    ContainsMatcher(String substring) {
        this.substring = substring;
    }

    @Override
    public boolean matches(String input) {
        return input.toLowerCase(Locale.ENGLISH).contains(substring.toLowerCase(Locale.ENGLISH));
    }
}
