/*
 * Edits the settings of a received-message condition: a message pattern, a matching rule picked
 * from a spinner, and a sender. initUi builds the views and the rule list, and it refills them
 * from the incoming extras on a fresh start. getResultBundle, getBlurb, isInputValid and the two
 * variable lists read those same three views back later, so they rely on initUi having run first.
 * The spinner stores each rule as a MatchType ordinal, and onClick and isInputValid turn it back
 * into a MatchType through MatchType.values(). Clicks on the help, browse and variable buttons all
 * arrive in onClick, and a device chosen in the picker comes back through onDeviceSelected.
 */
package com.zenrotro.belnevia.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import belnevia.command.ReceivedMsgCommand;
import app.matcher.EnhancedTemplateMatcher;
import app.matcher.MatcherFactory.MatchType;
import app.matcher.TemplateMatcher;
import app.belnevia.plugin.variables.VariableValidator;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class QueryMessageReceived
        extends LocalePluginActivity
        implements View.OnClickListener, DevicePickerFragment.DeviceSelectionListener {
    /**
     * Each spinner item is a LabeledValue whose value is the ordinal of a MatchType, not a spinner
     * position.
     */
    private Spinner ruleSpinner;
    private EditText messageEdit;
    private EditText senderEdit;
    /**
     * Kept so that a dialog still on screen can be dismissed before a new one is shown.
     */
    private AlertDialog helpDialog;

    public QueryMessageReceived() {
        super(ReceivedMsgCommand.class);
    }

    /**
     * An empty message yields the localized "any" resource string; otherwise the message text
     * itself is the blurb.
     */
    @Override protected String getBlurb()
    {
        String message = messageEdit.getText().toString();

        if (message.isEmpty())
            return getString(R.string.any);
        else
            return message;
    }

    @Override protected Bundle getResultBundle() {
        // The rule goes into the bundle as the MatchType ordinal held by the selected item.
        return ReceivedMsgCommand.buildBundle(this,
                messageEdit.getText().toString(),
                ((LabeledValue)ruleSpinner.getSelectedItem()).getValue(),
                senderEdit.getText().toString());
    }

    /**
     * Each entry is a variable name, a newline, a localized title and a trailing newline.
     */
    @Override protected List<String> getAdditionalVariables() {
        List<String> result = new ArrayList<>();

        //If the user selected one of the template matchers, add the user defined variables to the list
        int rule = ((LabeledValue)ruleSpinner.getSelectedItem()).getValue();
        // Placeholder names are listed only for the two template rules; every other rule gets just
        // the two fixed variables added below.
        if ((rule == MatchType.ENHANCED_TEMPLATE.ordinal()) || (rule == MatchType.TEMPLATE.ordinal())) {
            List<String> placeholders = TemplateMatcher.extractPlaceholders(messageEdit.getText().toString());
            for (String s : placeholders) {
                result.add(s + "\n" + getString(R.string.user_var) + "\n");
            }
        }

        //Always add %atmsg and %atfrom
        result.add("%atmsg\n" + getString(R.string.atmsg_title)+"\n");
        result.add("%atfrom\n" + getString(R.string.atfrom_title)+"\n");

        return result;
    }

    @Override protected List<String> getPassThroughVariables()
    {
        List<String> passThroughVariables = new ArrayList<>();

        // A key is listed only when its field has text, so an empty message or sender adds
        // nothing.
        if (!messageEdit.getText().toString().isEmpty())
            passThroughVariables.add("com.zenrotro.belnevia.extra.MESSAGE_TEMP");

        if (!senderEdit.getText().toString().isEmpty())
            passThroughVariables.add("com.zenrotro.belnevia.extra.SENDER");

        return passThroughVariables;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_button:
                Resources res = getResources();
                // The help text is chosen by index into this array, so the array's order must
                // match the switch below.
                final String[] strings = res.getStringArray(R.array.help_match_array_entries);

                //Dismiss the previous help dialog
                if ((helpDialog != null) && (helpDialog.isShowing()))
                    helpDialog.dismiss();

                //Create a new one
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.help)
                        .setPositiveButton(android.R.string.ok, null);

                // For example, choosing the regex item gives REGEX.ordinal(), values() maps that
                // back to REGEX, and the switch shows strings[1].
                MatchType match = MatchType.values()[((LabeledValue)ruleSpinner.getSelectedItem()).getValue()];

                // The indices follow the item order built in initUi (EXACT 0, REGEX 1,
                // CONTAINS_ALL 2 … ENHANCED_TEMPLATE 8), so the array needs at least nine entries.
                switch (match) {
                    case CONTAINS_ALL:
                        builder.setMessage(strings[2]);
                        break;
                    case CONTAINS_ONE:
                        builder.setMessage(strings[3]);
                        break;
                    case EXACT:
                        builder.setMessage(strings[0]);
                        break;
                    case REGEX:
                        builder.setMessage(strings[1]);
                        break;
                    case START_WITH:
                        builder.setMessage(strings[4]);
                        break;
                    case END_WITH:
                        builder.setMessage(strings[5]);
                        break;
                    case SUBSTRING:
                        builder.setMessage(strings[6]);
                        break;
                    case TEMPLATE:
                        builder.setMessage(strings[7]);
                        break;
                    case ENHANCED_TEMPLATE:
                        builder.setMessage(strings[8]);
                        break;
                }

                helpDialog = builder.create();
                helpDialog.show();

                break;

            case R.id.browseButton:
                // The picker is added without a container, and its choice comes back through
                // onDeviceSelected.
                DevicePickerFragment picker = DevicePickerFragment.newInstance(true);
                getFragmentManager().beginTransaction()
                        .add(picker, DevicePickerFragment.TAG)
                        .commit();
                break;

            default:
                //One of the variable buttons
                showVariablePicker(v.getId());
                break;
        }
    }

    /**
     * The name chosen in the picker replaces whatever is in the sender field.
     */
    @Override public void onDeviceSelected(String name) {
        senderEdit.setText(name);
    }

    /**
     * An empty message is accepted under every rule.
     */
    @Override public boolean isInputValid() {
        if (messageEdit.getText().toString().isEmpty())
            return true;

        MatchType currentRule = MatchType.values()[((LabeledValue)ruleSpinner.getSelectedItem()).getValue()];

        // A regex is accepted only if Pattern.compile parses it; a syntax error shows a toast and
        // rejects the input.
        if (currentRule == MatchType.REGEX) {
            try {
                Pattern.compile(messageEdit.getText().toString());
            } catch (PatternSyntaxException e) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (currentRule == MatchType.TEMPLATE) {
            // Every placeholder in the template must pass VariableValidator, and the first bad one
            // rejects the whole input.
            for (String variable : TemplateMatcher.extractPlaceholders(messageEdit.getText().toString())) {
                if(!VariableValidator.isValidPlaceholder(variable)) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else if (currentRule == MatchType.ENHANCED_TEMPLATE) {
            // The enhanced template must first be valid as a whole, and then each placeholder is
            // checked the same way as for TEMPLATE.
            if (!EnhancedTemplateMatcher.isValidTemplate(messageEdit.getText().toString())) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }

            for (String variable : TemplateMatcher.extractPlaceholders(messageEdit.getText().toString())) {
                if(!VariableValidator.isValidPlaceholder(variable)) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        // Exact, contains, start, end and substring rules take any text.
        return true;
    }

    @Override protected void initUi(Bundle savedInstanceState, Bundle extras)
    {
        setContentView(R.layout.activity_query_message);

        ruleSpinner = findViewById(R.id.spinner);
        messageEdit = findViewById(R.id.editTextMsg);
        senderEdit = findViewById(R.id.editTextSender);
        ImageButton helpButton = findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);

        ImageButton variableButton = findViewById(R.id.buttonTextMsgVar);
        linkButtonToField(variableButton, messageEdit);
        variableButton.setOnClickListener(this);

        variableButton = findViewById(R.id.imageButtonSenderVar);
        linkButtonToField(variableButton, senderEdit);
        variableButton.setOnClickListener(this);

        ImageButton browseButton = findViewById(R.id.browseButton);
        browseButton.setOnClickListener(this);

        // The order of this array sets the spinner positions and the item order in the help
        // switch.
        LabeledValue[] values = new LabeledValue[] {
                new LabeledValue(getString(R.string.exact_match), MatchType.EXACT.ordinal()),
                new LabeledValue(getString(R.string.regex_match), MatchType.REGEX.ordinal()),
                new LabeledValue(getString(R.string.all_match), MatchType.CONTAINS_ALL.ordinal()),
                new LabeledValue(getString(R.string.one_match), MatchType.CONTAINS_ONE.ordinal()),
                new LabeledValue(getString(R.string.start_match), MatchType.START_WITH.ordinal()),
                new LabeledValue(getString(R.string.end_match), MatchType.END_WITH.ordinal()),
                new LabeledValue(getString(R.string.substring_match), MatchType.SUBSTRING.ordinal()),
                new LabeledValue(getString(R.string.template_match), MatchType.TEMPLATE.ordinal()),
                new LabeledValue(getString(R.string.enhanced_template_match), MatchType.ENHANCED_TEMPLATE.ordinal())
        };

        ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ruleSpinner.setAdapter(adapter);

        //Try to set the fields
        if ((savedInstanceState == null) && (validateBundle(extras))) {
            // Fields are filled from extras only on a fresh start with a valid bundle; after
            // recreation the views keep their own restored state.
            messageEdit.setText(extras.getString("com.zenrotro.belnevia.extra.MESSAGE_TEMP"));
            // findPosition turns the stored MatchType ordinal back into a spinner position.
            ruleSpinner.setSelection(LabeledValue.findPosition(adapter, extras.getInt("com.zenrotro.belnevia.extra.RULE")));
            // A bundle without a sender leaves the field empty.
            senderEdit.setText(extras.getString("com.zenrotro.belnevia.extra.SENDER", ""));
        }
    }
}
