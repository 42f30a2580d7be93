/*
 * Exercises QueryReceiver the way the host does. Condition bundles come either from an editor
 * activity's save action or directly from a command's buildBundle. The test sends a
 * QUERY_CONDITION ordered broadcast that carries the bundle plus pass-through data shaped like the
 * service's own REQUEST_QUERY. It then reads back the result code, 16 when satisfied and 17 when
 * not, and the variables bundle.
 */
package com.zenrotro.belnevia.receivers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.QueryFileReceived;
import com.zenrotro.belnevia.ui.QueryMessageReceived;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.matcher.MatcherFactory.MatchType;
import belnevia.command.ReceivedFileCommand;
import belnevia.command.ReceivedMsgCommand;
import belnevia.command.SendInfoCommand;
import plugin.locale.api.tasker.ActivityResults;

/** Job 14: the message- and file-received conditions, from the editor's bundle to QueryReceiver's answer. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String PASS = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    /**
     * Prefix of every extra key in the app's pass-through data, for example X + "FROM".
     */
    private static final String X = "com.zenrotro.belnevia.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The variables from the last query(). It is null when the result had no variables bundle, and
     * it is reset at the start of each query so a stale value cannot pass an assertion.
     */
    private Bundle vars;

    /** Pass-through data as CloudListenerService / the servers attach it to their REQUEST_QUERY. */
    private static Bundle data(String... keyValues) {
        Bundle data = new Bundle();
        // Arguments come in key and value pairs. A null value is left out rather than stored, so
        // msg(..., null) yields no TO key at all. An odd number of arguments throws at keyValues[i
        // + 1].
        for (int i = 0; i < keyValues.length; i += 2)
            if (keyValues[i + 1] != null)
                data.putString(X + keyValues[i], keyValues[i + 1]);
        Intent request = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
        // The data goes through a real intent and attachData, so the bundle carries whatever
        // attachData adds, just like the service's broadcasts. The hand-made foreign bundle in the
        // variables test lacks this.
        ActivityResults.PassThroughData.attachData(request, data);
        return request.getBundleExtra(PASS);
    }

    private static Bundle msg(String from, String text, String to) {
        return data("FROM", from, "MESSAGE", text, "TO", to);
    }

    /** The host's QUERY_CONDITION as an ordered broadcast; returns its result code, keeps the variables. */
    private int query(Bundle params, Bundle passThrough) {
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app, QueryReceiver.class).putExtra(BUNDLE, params);
        if (passThrough != null)
            query.putExtra(PASS, passThrough);
        // An array is used because the anonymous receiver can only capture effectively final
        // locals. The value stays 0 if the final receiver never runs.
        int[] code = {0};
        vars = null;
        // The final receiver runs after QueryReceiver and sees the result code and extras that
        // QueryReceiver set.
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
                Bundle extras = getResultExtras(false);
                vars = extras == null ? null : extras.getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        // Ordered broadcasts are delivered on the main looper, so idling it is what runs both
        // receivers before code[0] is read.
        shadowOf(getMainLooper()).idle();
        return code[0];
    }

    private static Intent save(Activity editor) {
        // Selecting the save menu item is what makes the editor set its result intent, which is
        // then read back through the shadow.
        editor.onMenuItemSelected(0, new RoboMenuItem(R.id.twofortyfouram_locale_menu_save));
        return shadowOf(editor).getResultIntent();
    }

    private static List<String> names(Intent result) {
        List<String> names = new ArrayList<>();
        for (String entry : result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES"))
            names.add(entry.split("\n")[0]);
        return names;
    }

    // Host that takes relevant variables (16) and replaces variables in the bundle (8).
    private static Intent host() {
        return new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 8 | 16);
    }

    @Test
    public void messageEditor_savesBundle_thatSatisfiesQueryWithVariables() {
        QueryMessageReceived editor = Robolectric.buildActivity(QueryMessageReceived.class, host()).setup().get();
        ((Spinner) editor.findViewById(R.id.spinner)).setSelection(MatchType.TEMPLATE.ordinal());
        ((EditText) editor.findViewById(R.id.editTextMsg)).setText("temp <deg> at <place>");
        ((EditText) editor.findViewById(R.id.editTextSender)).setText("Laptop");
        Intent result = save(editor);
        assertEquals("temp <deg> at <place>", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // Template placeholders come first, in pattern order, followed by the fixed message and
        // sender variables.
        assertEquals(Arrays.asList("%deg", "%place", "%atmsg", "%atfrom"), names(result));
        Bundle params = result.getBundleExtra(BUNDLE);
        // The editor saves these two keys space-separated as the keys the host may substitute
        // variables into.
        assertEquals(X + "MESSAGE_TEMP " + X + "SENDER", params.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        // This passes even though "laptop" differs in case from the saved sender "Laptop" and
        // "Temp" differs from "temp", because both comparisons ignore case. A null TO means no
        // recipient check.
        assertEquals(16, query(params, msg("laptop", "Temp 21 at home", null)));
        assertEquals("21", vars.getString("%deg"));
        assertEquals("home", vars.getString("%place"));
        assertEquals("Temp 21 at home", vars.getString("%atmsg"));
        assertEquals("laptop", vars.getString("%atfrom"));
        // The same text from "Phone" fails on the sender filter alone.
        assertEquals(17, query(params, msg("Phone", "temp 21 at home", null)));

        // Reopened with its bundle, the editor shows what was saved.
        QueryMessageReceived again = Robolectric.buildActivity(QueryMessageReceived.class,
                host().putExtra(BUNDLE, params)).setup().get();
        assertEquals("temp <deg> at <place>", ((TextView) again.findViewById(R.id.editTextMsg)).getText().toString());
        assertEquals("Laptop", ((TextView) again.findViewById(R.id.editTextSender)).getText().toString());
        assertEquals(MatchType.TEMPLATE.ordinal(), ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void eachMatchType_decidesTheCondition() {
        // type, pattern, a message that satisfies it, one that does not
        String[][] cases = {
                {"EXACT", "Lights on", "lights ON", "lights on now"},
                {"REGEX", "lights (on|off)", "lights off", "Lights off"},
                {"CONTAINS_ALL", "on lights", "Lights are ON", "lights online"},
                {"CONTAINS_ONE", "on off", "turn it OFF", "online"},
                {"START_WITH", "lights", "LIGHTS on", "the lights"},
                {"END_WITH", "on", "lights ON", "on lights"},
                {"SUBSTRING", "ght", "LIGHTS", "lamp"},
                {"TEMPLATE", "lights <state>", "Lights on", "lamp on"},
                {"ENHANCED_TEMPLATE", "lights (on|off)<state>", "the LIGHTS OFF", "lights dim"},
        };
        // Ensures every MatchType has a row, so adding a type without a case fails here.
        assertEquals(MatchType.values().length, cases.length);
        for (String[] c : cases) {
            // The trailing null means no sender filter.
            Bundle params = ReceivedMsgCommand.buildBundle(app, c[1], MatchType.valueOf(c[0]).ordinal(), null);
            assertEquals(c[0], 16, query(params, msg("Laptop", c[2], null)));
            assertEquals(c[0], 17, query(params, msg("Laptop", c[3], null)));
        }
        // No pattern: every message satisfies the condition.
        assertEquals(16, query(ReceivedMsgCommand.buildBundle(app, "", MatchType.EXACT.ordinal(), null), msg("Laptop", "x", null)));
    }

    @Test
    public void recipientAndSenderFilters() {
        // A null pattern with type 0 accepts any text, so only the sender and recipient filters
        // decide these queries.
        Bundle any = ReceivedMsgCommand.buildBundle(app, null, 0, null);
        Bundle fromLaptop = ReceivedMsgCommand.buildBundle(app, null, 0, "Laptop");
        // With no device_name preference set, the recipient "MY ANDROID" counts as this device,
        // ignoring case, and "Desk" does not.
        assertEquals(16, query(any, msg("Laptop", "hi", "MY ANDROID")));
        assertEquals(17, query(any, msg("Laptop", "hi", "Desk")));
        // commit() writes synchronously, so the next query already sees the new name, and the old
        // default no longer matches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Desk").commit();
        assertEquals(16, query(any, msg("Laptop", "hi", "desk")));
        assertEquals(17, query(any, msg("Laptop", "hi", "My Android")));
        assertEquals(17, query(fromLaptop, msg("Phone", "hi", "desk")));
        assertEquals(16, query(fromLaptop, msg("LAPTOP", "hi", "desk")));
        assertEquals(16, query(fromLaptop, msg("laptop", "hi", null)));
        // A null sender fails any sender filter, while a null recipient (669) skips the recipient
        // check.
        assertEquals(17, query(fromLaptop, msg(null, "hi", null)));
    }

    @Test
    public void variables_onlyForOwnRequests_andNoEmptyOnes() {
        Bundle any = ReceivedMsgCommand.buildBundle(app, "", 0, null);
        assertEquals(16, query(any, msg(null, "from the web", null)));
        assertEquals("from the web", vars.getString("%atmsg"));
        // With no sender, %atfrom is left out rather than set to an empty value.
        assertFalse(vars.containsKey("%atfrom"));

        // Pass-through data that did not come from a REQUEST_QUERY of ours (no message id).
        Bundle foreign = new Bundle();
        foreign.putString(X + "MESSAGE", "hi");
        // The condition is still satisfied for data lacking the marker that attachData adds, but
        // no variables come back at all.
        assertEquals(16, query(any, foreign));
        assertNull(vars);

        Bundle optional = ReceivedMsgCommand.buildBundle(app, "hi(x*)<x>", MatchType.ENHANCED_TEMPLATE.ordinal(), null);
        assertEquals(16, query(optional, msg("Laptop", "hi", null)));
        // "(x*)" matches the empty string here, and an empty capture is not reported as a
        // variable.
        assertFalse(vars.containsKey("%x"));
    }

    @Test
    public void unsatisfied_withoutPayload_orForOtherBundles() {
        Bundle any = ReceivedMsgCommand.buildBundle(app, "", 0, null);
        // Without pass-through data even a match-everything bundle is unsatisfied.
        assertEquals(17, query(any, null));
        // A bundle from a different command is not a message condition, so even a fitting message
        // fails.
        assertEquals(17, query(SendInfoCommand.buildBundle(app, "Laptop"), msg("Laptop", "hi", null)));
    }

    @Test
    public void fileEditor_savesSenderFilter_andQueryReturnsFileVariables() {
        QueryFileReceived editor = Robolectric.buildActivity(QueryFileReceived.class, host()).setup().get();
        ((EditText) editor.findViewById(R.id.editTextSender)).setText("Laptop");
        Intent result = save(editor);
        assertEquals("Laptop", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        assertEquals(Arrays.asList("%atfilename", "%atfrom"), names(result));
        Bundle params = result.getBundleExtra(BUNDLE);

        // The sender filter again ignores case, so "laptop" passes and "Phone" fails.
        assertEquals(16, query(params, data("FILE", "photo.jpg", "FROM", "laptop")));
        assertEquals("photo.jpg", vars.getString("%atfilename"));
        assertEquals("laptop", vars.getString("%atfrom"));
        assertEquals(17, query(params, data("FILE", "photo.jpg", "FROM", "Phone")));
        // An empty sender filter accepts any sender.
        assertEquals(16, query(ReceivedFileCommand.buildBundle(app, ""), data("FILE", "a.txt", "FROM", "Phone")));
        assertEquals("a.txt", vars.getString("%atfilename"));
    }
}
