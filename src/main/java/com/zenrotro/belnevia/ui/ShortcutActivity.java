/*
 * Lets the user build a launcher shortcut that sends a fixed text message to a chosen device.
 * onCreate sets up the form, marks the result as cancelled and starts a DeviceListLoader that
 * fills the device spinner. Saving checks the name and that a device is available, then returns a
 * shortcut result whose intent is an ACTION_SEND to this app carrying the device name and the
 * message. Don't-save just finishes with the cancelled result.
 */
package com.zenrotro.belnevia.ui;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.ui.devicelist.DeviceListLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ShortcutActivity extends Activity implements LoaderManager.LoaderCallbacks<List<Device>> {

    private EditText nameEdit;
    private EditText messageEdit;
    private Spinner deviceSpinner;
    private ArrayAdapter<Device> deviceAdapter;

    /**
     * The intent is limited to this app's package, so the shortcut opens this app; the device name
     * travels in the TARGET extra and the message in EXTRA_TEXT.
     */
    private Intent createSendIntent(String device)  {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setPackage(this.getPackageName());
        sendIntent.putExtra("com.zenrotro.extra.TARGET", device);
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageEdit.getText().toString());

        return sendIntent;
    }

    private boolean saveShortcut() {
        if (TextUtils.isEmpty(nameEdit.getText())) {
            Toast.makeText(this, R.string.shortcut_name_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // If no devices have loaded, or none are stored, the save is refused without a message and
        // the screen stays open.
        if (deviceAdapter.getCount() == 0) {
            return false;
        }

        Device d = (Device)deviceSpinner.getSelectedItem();

        // The shortcut id is the entered name, so two shortcuts given the same name share an id.
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(this, nameEdit.getText().toString());
        builder.setShortLabel(DeviceListLoader.truncateName(nameEdit.getText().toString()));
        builder.setLongLabel(DeviceListLoader.buildShortcutLabel(this, nameEdit.getText().toString()));
        builder.setIcon(IconCompat.createWithResource(this, R.mipmap.ic_send_direct));
        builder.setIntent(createSendIntent(d.getName()));
        // The one-element list is wrapped in a HashSet because the builder takes a Set of
        // categories.
        builder.setCategories(new HashSet<String>(Collections.singletonList(Intent.CATEGORY_DEFAULT)));

        setResult(Activity.RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, builder.build()));

        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<Device>> loader, List<Device> data) {
        // Automatic notification is off, so clear and addAll do not redraw the spinner; the single
        // notifyDataSetChanged call pushes the change.
        deviceAdapter.clear();

        deviceAdapter.addAll(data);
        deviceAdapter.notifyDataSetChanged();
        // ArrayAdapter turns automatic notification back on inside notifyDataSetChanged, so it is
        // switched off again here for the next load.
        deviceAdapter.setNotifyOnChange(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_settings);

        nameEdit = findViewById(R.id.editTextWidgetName);
        messageEdit = findViewById(R.id.editTextMessage);
        deviceSpinner = findViewById(R.id.spinnerDevices);

        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceAdapter.setNotifyOnChange(false);

        deviceSpinner.setAdapter(deviceAdapter);

        // Set up front so that leaving without saving reports cancelled; saveShortcut replaces it
        // with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // Loader id 0 is the only loader this activity starts, and onCreateLoader ignores the id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Device>> onCreateLoader(int id, Bundle args) {
        return new DeviceListLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
        return true;
    }

    @Override
    public void onLoaderReset(Loader<List<Device>> loader) {
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        deviceAdapter.setNotifyOnChange(false);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();

        if (R.id.twofortyfouram_locale_menu_dontsave == itemId) {
            this.finish();

            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == itemId) {
            if (saveShortcut()) {
                this.finish();
            }
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
}
