/*
 * Base activity for plugin edit screens: subclasses build the UI in initUi and supply the blurb,
 * result bundle, validation and optional variable lists. onCreate sets the title, scrubs the
 * incoming intent and forwarded bundle, gathers the host's relevant variables plus the global
 * ones, then calls initUi. The menu items save after isInputValid passes, discard, or go home, and
 * finish turns the subclass's bundle and blurb into the activity result unless the screen was
 * cancelled. linkButtonToField pairs a picker button with a text field so that showVariablePicker
 * and onVariableSelected can insert a chosen variable at the cursor.
 */
package com.zenrotro.belnevia.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import plugin.locale.api.bundle.BundleScrubber;
import belnevia.command.Command;
import plugin.locale.api.tasker.ActivityResults;
import plugin.ui.breadcrumb.BreadcrumbHelper;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.relvevantVariables.RelevantVariable;
import com.zenrotro.belnevia.ui.relvevantVariables.VariablePickerDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalePluginActivity extends Activity implements VariablePickerDialog.OnVariableSelectedListener {

    /**
     * Set by cancelAndFinish and by the don't-save menu item; finish then leaves the result
     * untouched.
     */
    private boolean cancelled = false;
    /**
     * Filled in onCreate only when the host supports relevant variables; otherwise the picker
     * receives an empty list.
     */
    private ArrayList<RelevantVariable> relevantVariables = new ArrayList<>();
    /**
     * Maps a button's view id to its EditText's view id; a missing key reads as 0, which
     * showVariablePicker treats as unlinked.
     */
    private SparseIntArray buttonToEditIds = new SparseIntArray();
    private SparseArray<EditText> editTexts = new SparseArray<>();
    private Command pluginHelper;

    /**
     * Creates the subclass's Command through its no-argument constructor; if that throws,
     * pluginHelper is left null.
     */
    public <T extends Command> LocalePluginActivity(Class<T> clazz) {
        try {
            pluginHelper = clazz.newInstance();
        } catch (Exception ex) {
            pluginHelper = null;
        }
    }

    /**
     * Truncates the blurb to the maximum length configured in the resources.
     *
     * @param context A non-null {@code Context}.
     */
    static String truncateBlurb(final Context context, final String fullBlurb) {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        final String truncatedBlurb;
        // With a limit of 60, a 75-character blurb keeps its first 60 characters; a blurb at or
        // under the limit is returned unchanged.
        if (fullBlurb.length() > maxBlurbLength) {
            truncatedBlurb = fullBlurb.substring(0, maxBlurbLength);
        } else {
            truncatedBlurb = fullBlurb;
        }
        return truncatedBlurb;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle() {
        final ActionBar actionBar = getActionBar();

        if (null != actionBar) {
            actionBar.setSubtitle(BreadcrumbHelper.getBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBarIcon() {
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Uses the calling package's icon; if that package cannot be found, the default icon
        // stays.
        try {
            if (null != actionBar) {
                actionBar.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // No update;
        }
    }

    /**
     * Sets the title of this Activity to the label of the calling application, if it can be found.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTitleFromCaller() {
        CharSequence appLabel = null;
        // Lookup the calling package in order to retrieve the label.
        try {
            appLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
            // No update;
        }

        if (null != appLabel) {
            // Set this activity's title to the name of the calling activity.
            setTitle(appLabel);
        }
    }

    @Override
    public void onVariableSelected(int viewId, String variable) {
        EditText editText = editTexts.get(viewId);
        if (editText != null) {
            Editable editable = editText.getText();
            // getSelectionStart returns -1 when the field has no cursor, so in that case the
            // variable goes at the start of the text.
            int start = Math.max(editText.getSelectionStart(), 0);
            editable.insert(start, variable);
        }
    }

    /**
     * Finishes this Activity by forcing a cancellation.
     */
    protected void cancelAndFinish() {
        // Marked cancelled, so finish() skips building a result.
        cancelled = true;

        finish();
    }

    /**
     * Both maps are keyed by view id, so each linked view needs its own non-zero id for the
     * lookups to find it.
     */
    protected void linkButtonToField(ImageButton button, EditText editText) {
        buttonToEditIds.put(button.getId(), editText.getId());
        editTexts.put(editText.getId(), editText);
    }

    protected boolean validateBundle(Bundle data) {
        return pluginHelper.isValid(data);
    }

    /**
     * Unless cancelled, sets the result bundle and the blurb returned by {@link #getResultBundle()}
     * and {@link #getBlurb()} as the result of this Activity.
     */
    @Override
    public void finish() {

        // The blurb and bundle come from the subclass first, and a null bundle ends the activity
        // without setting any result.
        if (!isCancelled()) {
            final String blurbText = getBlurb();

            final Intent resultIntent = new Intent();

            final Bundle resultBundle = getResultBundle();

            if (null == resultBundle) {
                // There's no bundle - skip setting the extras
                super.finish();
                return;
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            // The blurb is cut to the resource limit here and added as the BLURB extra at the end.
            final String truncatedBlurb = truncateBlurb(this, blurbText);

            // Pass-through names go into the result bundle, while relevant variables and the
            // timeout go on the result intent, each only when the host reports support for it.
            if (ActivityResults.ResultSender.hostSupportsPassThrough(this)) {
                List<String> passThroughVariables = getPassThroughVariables();
                // A null or empty list from a subclass adds nothing.
                if (passThroughVariables != null && passThroughVariables.size() > 0) {
                    ActivityResults.ResultSender.setPassThroughVariables(resultBundle, passThroughVariables.toArray(new String[passThroughVariables.size()]));
                }
            }

            if (ActivityResults.hostSupportsRelevantVariables(getIntent().getExtras())) {
                List<String> additionalVariables = getAdditionalVariables();
                if (additionalVariables != null && additionalVariables.size() > 0) {
                    ActivityResults.addRelevantVariables(resultIntent, additionalVariables.toArray(new String[additionalVariables.size()]));
                }
            }

            if (ActivityResults.ResultSender.hostSupportsSynchronousExecution(getIntent().getExtras())) {
                int timeout = getRequestedTimeout();
                // A timeout of 0 or less is never sent.
                if (timeout > 0) {
                    ActivityResults.ResultSender.setRequestedTimeout(resultIntent, timeout);
                }
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    protected abstract String getBlurb();

    protected abstract Bundle getResultBundle();

    /**
     * By default these hooks add no extra variables, no pass-through variables and no timeout;
     * subclasses override only the ones they need.
     */
    protected List<String> getAdditionalVariables() {
        return null;
    }

    protected List<String> getPassThroughVariables() {
        return null;
    }

    protected int getRequestedTimeout() {
        return 0;
    }

    /**
     * Called by {@link #onCreate(Bundle)} every time, even if {@code savedInstanceState != null}.
     *
     * @param savedInstanceState The saved state, or null.
     * @param forwardedBundle    The bundle passed in by the host. This parameter may be null.
     */
    protected abstract void initUi(Bundle savedInstanceState, Bundle forwardedBundle);

    /**
     * Back button should do nothing. Disable.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below Honeycomb the breadcrumb becomes the title, since the subtitle set in
        // updateSubtitle needs the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTitleFromCaller();
        } else {
            setTitle(BreadcrumbHelper.getBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }

        // Scrubbing runs before any extra is read, and initUi receives the scrubbed forwarded
        // bundle.
        BundleScrubber.scrubIntent(getIntent());

        Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrubBundle(forwardedBundle);

        if (ActivityResults.hostSupportsRelevantVariables(getIntent().getExtras())) {
            String[] relevantVariables = ActivityResults.getRelevantVariables(getIntent().getExtras());
            if (relevantVariables != null) {
                for (String variable : relevantVariables) {
                    this.relevantVariables.add(new RelevantVariable(variable, variable));
                }
            }

            // The global variables are appended after the host's own in the same list.
            final String[] globalVariables = getResources().getStringArray(R.array.global_variables);

            for (String variable : globalVariables) {
                this.relevantVariables.add(new RelevantVariable(variable, variable));
            }
        }

        // Runs on every creation, including restores, after the variable list is ready.
        this.initUi(savedInstanceState, forwardedBundle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        inflateMenu(menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateSubtitle();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupActionBarIcon();
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int itemId = item.getItemId();
        // Home saves the same way as the save item: the activity finishes only if the input is
        // valid.
        if (android.R.id.home == itemId) {
            /*
             * The home icon can be used to save
             */
            trySaveAndFinish();

            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == itemId) {
            // Marking cancelled first makes finish skip the result, so the host gets the
            // activity's default cancelled result.
            cancelled = true;
            finish();

            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == itemId) {
            // Invalid input keeps the screen open but still counts the item as handled.
            if (!isInputValid()) {
                return true;
            }

            finish();

            return true;
        }

        // Other items go to handleOptionsItem, whose default passes them to onOptionsItemSelected.
        return handleOptionsItem(item);
    }

    protected boolean handleOptionsItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes with a result if the input is valid.
     */
    protected void trySaveAndFinish() {
        if (!isInputValid()) {
            return;
        }

        finish();
    }

    public abstract boolean isInputValid();

    protected void showVariablePicker(int buttonId) {
        // A button never linked through linkButtonToField reads 0 here and shows no picker.
        final int editTextId = buttonToEditIds.get(buttonId);
        if (editTextId != 0) {
            VariablePickerDialog.newInstance(editTextId, relevantVariables)
                    .show(getFragmentManager(), VariablePickerDialog.TAG);
        }
    }

    /**
     * @param menu Used to fill in additional menu items.
     */
    protected void inflateMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    /**
     * @return True if the activity is canceled.
     */
    protected boolean isCancelled() {
        return cancelled;
    }
}
