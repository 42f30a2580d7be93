/*
 * Robolectric tests of the two ways the app offers shortcuts. The first is the ShortcutActivity
 * configuration screen, which must return a launcher shortcut result. The second is the set of
 * dynamic shortcuts published once DeviceListActivity has loaded the stored devices. Both tests
 * fill the device store through the statically imported Devices helpers, start an activity and
 * poll with await until loading has finished. The shortcut's inner intent is then unpacked or
 * launched, so the checks cover what a launcher would actually fire.
 */
package com.zenrotro.belnevia.ui;

import static com.zenrotro.belnevia.ui.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.belnevia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so activities that one test started cannot
        // carry into the next.
        closeAll();
    }

    @Test
    public void shortcutActivity_resultIntentSendsTheMessageToTheChosenDevice() {
        store(device("Desk", 0), device("Laptop", 1));
        ShortcutActivity activity = start(ShortcutActivity.class, null);
        Spinner devices = activity.findViewById(R.id.spinnerDevices);
        // The spinner is filled only after loading, so the test waits for both stored devices;
        // otherwise setSelection(1) below could point past the list.
        await(() -> devices.getAdapter().getCount() == 2);

        // No name: refused with a message, still cancelled.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertEquals(activity.getString(R.string.shortcut_name_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        ((EditText) activity.findViewById(R.id.editTextWidgetName)).setText("Wake up");
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("hello");
        // Index 1 is the second stored device, Laptop, which the target extra must then name.
        devices.setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // With a name, a message and a device set, saving now finishes the activity with RESULT_OK
        // instead of refusing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Wake up", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // EXTRA_SHORTCUT_INTENT holds the intent the launcher will fire: a SEND restricted to this
        // app's own package, with the chosen device name as target and the message as text.
        Intent send = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getPackageName(), send.getPackage());
        assertEquals("Laptop", send.getStringExtra("com.zenrotro.extra.TARGET"));
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceListLoader_dynamicShortcutPerDevice_opensSendMsgAsTextShare() {
        store(device("Desk", 0), device("Laptop", 1));
        // With storage granted, a share without text would open as a file share.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(DeviceListActivity.class, null);
        ShortcutManager manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // One shortcut per stored device is expected, so the wait ends once both appear.
        await(() -> manager.getDynamicShortcuts().size() == 2);

        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            Intent intent = shortcut.getIntent();
            // Each shortcut's id is the device name, and the same name travels in the intent's
            // target extra.
            assertEquals(shortcut.getId(), intent.getStringExtra("com.zenrotro.extra.TARGET"));
            SendMsg send = start(SendMsg.class, intent);
            // An enabled text box labelled label_message shows that SendMsg opened the intent as a
            // text share.
            assertTrue(send.findViewById(R.id.editText).isEnabled());
            assertEquals(send.getString(R.string.label_message), ((TextView) send.findViewById(R.id.textView)).getText());
        }

        // A change to the devices reloads the list; shortcuts go to the first devices by position.
        shadowOf(manager).setMaxShortcutCountPerActivity(1);
        // Swapping the two positions, with a cap of one shortcut per activity, means only the
        // device now first, Laptop, keeps a shortcut.
        store(device("Laptop", 0), device("Desk", 1));
        await(() -> manager.getDynamicShortcuts().size() == 1);
        assertEquals("Laptop", manager.getDynamicShortcuts().get(0).getId());
    }
}
