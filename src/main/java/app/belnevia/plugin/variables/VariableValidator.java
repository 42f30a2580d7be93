/*
 * Checks that a string is exactly one local variable of the host, such as "%abc". The check
 * matches the whole string against one fixed pattern, and the class holds no state.
 */
package app.belnevia.plugin.variables;

import java.util.regex.Pattern;

public final class VariableValidator {

    /**
     * A local variable of the host: "%" and an all-lower-case name of at least 3 letters, digits
     * or underscores that starts with a letter and does not end with an underscore.
     */
    private static final Pattern LOCAL_VARIABLE = Pattern.compile("%[a-z][a-z0-9_]+[a-z0-9]");

    private VariableValidator() {
    }

    public static boolean isValidPlaceholder(String variable) {
        // matches() needs the whole string to fit, so "%abc more" fails, as does "%ab_" with its
        // trailing underscore.
        return LOCAL_VARIABLE.matcher(variable).matches();
    }
}
