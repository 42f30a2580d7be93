/*
 * Checks that template matchers report their captured variables as "%name" entries. A plain
 * template treats every regex character as literal text, and an enhanced template treats the group
 * just before each <name> as a regex. Both match without regard to case. A failed match leaves
 * getVariables() empty instead of keeping the previous match's values.
 */
package app.matcher;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.matcher.MatcherFactory.MatchType;

/** Job 19: the template matchers' variables (each match type's verdict is in ConditionsTest). */
@RunWith(RobolectricTestRunner.class)
public class MatchersTest {

    @Test
    public void template_takesRegexCharactersLiterally() {
        // The parentheses here are literal. "temp C: 21" below fails only because it lacks them; a
        // template that passed them into a regex as a group would match it.
        StringMatcher m = MatcherFactory.create("temp (C): <t>", MatchType.TEMPLATE);
        assertTrue(m.matches("Temp (C): 21"));
        assertEquals(Collections.singletonMap("%t", "21"), m.getVariables());
        assertFalse(m.matches("temp C: 21"));
        assertTrue(m.getVariables().isEmpty());

        // In a regex "^", ")" and "$" would be anchors or an unbalanced group. The template must
        // still build and match them as plain characters, so "a) 5." without the leading caret
        // fails.
        StringMatcher unbalanced = MatcherFactory.create("^a) $<x>.", MatchType.TEMPLATE);
        assertTrue(unbalanced.matches("^A) $5."));
        assertEquals(Collections.singletonMap("%x", "5"), unbalanced.getVariables());
        assertFalse(unbalanced.matches("a) 5."));
    }

    @Test
    public void enhancedTemplate_collectsGroupsIgnoringCase() {
        // Each "(...)" directly before a <name> becomes that variable. "KITCHEN" matches [a-z]+
        // only because matching ignores case.
        StringMatcher m = MatcherFactory.create("temp is (\\d+)<t> in ([a-z]+)<room>", MatchType.ENHANCED_TEMPLATE);
        assertTrue(m.matches("TEMP IS 21 IN KITCHEN"));
        Map<String, String> expected = new HashMap<>();
        expected.put("%t", "21");
        expected.put("%room", "KITCHEN");
        assertEquals(expected, m.getVariables());

        assertFalse(m.matches("temp is warm"));
        assertTrue(m.getVariables().isEmpty());
        // A template that is no regex matches nothing rather than throwing.
        assertFalse(EnhancedTemplateMatcher.isValidTemplate("(<x>"));
        assertFalse(MatcherFactory.create("(<x>", MatchType.ENHANCED_TEMPLATE).matches("("));
    }
}
