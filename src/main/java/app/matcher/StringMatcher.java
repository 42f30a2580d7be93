/*
 * Common base: matches decides a match, and getVariables returns null unless a subclass overrides
 * it.
 */
package app.matcher;

import java.util.Map;

public abstract class StringMatcher {
    public abstract boolean matches(String input);

    public Map<String, String> getVariables() {
        return null;
    }
}
