/*
 * Builds the settings screen from R.xml.settings and routes preference clicks. Subscription,
 * account and storage-grant entries go to the host activity, which must implement
 * Preference.OnPreferenceClickListener. Share, contact, app listing, app launch, device list,
 * subscription help and privacy entries are handled here. Public methods switch the subscription
 * and register/unregister entries and set the IP summary. The device name summary follows the
 * stored value through a shared preferences listener registered in onCreate and removed in
 * onDestroy, and empty names are refused before they are saved.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.Toast;

import com.zenrotro.belnevia.R;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    private EditTextPreference deviceNamePref;
    private Preference wifiIpPref;
    private Preference registerPref;
    private Preference unregisterPref;
    private Preference buySubPref;
    /**
     * The two grant entries may be missing from the XML, so every use checks them for null.
     */
    private Preference grantSdcardPref;
    private Preference grantPrimaryPref;
    private AlertDialog dialog;

    public void disableBuySub() {
        buySubPref.setEnabled(false);
    }

    public void enableBuySub() {
        buySubPref.setEnabled(true);
    }

    /**
     * Register and unregister stay mutually exclusive; the account string becomes the register
     * summary, and showUnregistered clears it again.
     */
    public void showRegistered(String account) {
        registerPref.setEnabled(false);
        unregisterPref.setEnabled(true);
        registerPref.setSummary(account);
    }

    public void setWifiIpSummary(String ip) {
        wifiIpPref.setSummary(ip);
    }

    public void showUnregistered() {
        registerPref.setEnabled(true);
        unregisterPref.setEnabled(false);
        registerPref.setSummary(null);
    }

    /**
     * The fragment attaches before onCreate, so on a first attach both grant fields are still null
     * and nothing is set here; onCreate wires them instead. A context that does not implement the
     * listener interface makes the cast throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }

        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
    }

    /**
     * Same wiring for the Activity overload of onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }

        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // These lookups are not checked, so each key must exist in the XML, or the next call
        // throws NullPointerException.
        buySubPref = findPreference("buy_sub");
        buySubPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        registerPref = findPreference("register");
        registerPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        unregisterPref = findPreference("unregister");
        unregisterPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        deviceNamePref = (EditTextPreference) findPreference("device_name");
        // Shows the stored name as the summary; onSharedPreferenceChanged keeps it current after
        // edits.
        deviceNamePref.setSummary(deviceNamePref.getText());
        deviceNamePref.setOnPreferenceChangeListener(this);
        wifiIpPref = findPreference("wifi_ip");

        Preference sharePref = findPreference("share");
        sharePref.setOnPreferenceClickListener(this);
        Preference contactPref = findPreference("contact");
        contactPref.setOnPreferenceClickListener(this);
        Preference otherAppsPref = findPreference("other_apps");
        otherAppsPref.setOnPreferenceClickListener(this);
        Preference taskerPref = findPreference("tasker");
        taskerPref.setOnPreferenceClickListener(this);
        Preference otherDevicesPref = findPreference("other_devices");
        otherDevicesPref.setOnPreferenceClickListener(this);
        Preference buyHelpPref = findPreference("buy_help");
        buyHelpPref.setOnPreferenceClickListener(this);
        Preference privacyPref = findPreference("privacy");
        privacyPref.setOnPreferenceClickListener(this);

        // Each grant entry is wired only when present. The results are also kept in fields so that
        // onAttach and onDetach can reach them.
        Preference pref = findPreference("grant_primary");
        if (pref != null) {
            pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }

        pref = findPreference("grant_sdcard");
        if (pref != null) {
            pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }

        grantPrimaryPref = findPreference("grant_primary");
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }

        grantSdcardPref = findPreference("grant_sdcard");
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }

        // Paired with the unregister call in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the activity listeners on detach, so the preferences keep no reference to the old
        // host.
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener(null);
        }

        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes the preference keep its old value, so an empty name typed in the
        // dialog is discarded; the String cast holds because only the EditTextPreference uses this
        // listener.
        return !((String) newValue).isEmpty();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The result tells the caller whether the click was handled: true for share, contact and
        // app listing, false for the rest.
        switch (preference.getKey()) {
            case "share": {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                share.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.belnevia");
                share.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // With no app to take the chooser's intent, a toast is shown instead.
                try {
                    startActivity(Intent.createChooser(share, title));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "contact": {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                i.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Asks queryIntentActivities first, because a market URI may have no handler; an empty
            // list shows the toast instead.
            case "other_apps": {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Sample Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                final PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "tasker": {
                // Tries one launch package, then a second. The toast shows when neither is
                // installed or when starting fails for any reason, and NEW_TASK opens the app in
                // its own task.
                final PackageManager pm = getActivity().getPackageManager();
                try {
                    Intent intent = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (intent == null) {
                        intent = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            case "other_devices":
                startActivity(new Intent(getActivity(), DeviceListActivity.class));
                return false;
            case "buy_help":
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Web URLs in the help text become link spans before the dialog is built; any
                // earlier dialog is dismissed first.
                SpannableString s = new SpannableString(getString(R.string.why_sub_message));
                Linkify.addLinks(s, Linkify.WEB_URLS);
                dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.info).setMessage(s).setPositiveButton(android.R.string.ok, null).create();
                dialog.show();
                return false;
            case "privacy":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://apps.example/airtaskpolicy.html"));
                // A failure to open the page is ignored and shows no message.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // Nothing to open the page with; ignore
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the device name key updates a summary; other changes are ignored.
        if ("device_name".equals(key)) {
            deviceNamePref.setSummary(deviceNamePref.getText());
        }
    }
}
