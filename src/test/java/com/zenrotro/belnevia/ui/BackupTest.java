package com.zenrotro.belnevia.ui;

import static com.zenrotro.belnevia.ui.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DeviceListActivity activity;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = tmp.newFile("belnevia.bck");
    }

    /** The file the user picks in the document picker the menu item opens, and the toast that ends the task. */
    private void pick(int menuItem, String expectedAction, int expectedToast, String... toastArgs) {
        if (activity == null) {
            activity = start(DeviceListActivity.class, null);
        }
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedAction, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String toast = activity.getString(expectedToast, (Object[]) toastArgs);
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void importFile(int expectedToast, String reason, String... lines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        pick(R.id.import_data, Intent.ACTION_GET_CONTENT, expectedToast, reason);
    }

    private static String crc(String... lines) {
        CRC32 crc = new CRC32();
        for (String line : lines) {
            crc.update(line.getBytes(StandardCharsets.UTF_8));
        }
        return "#" + crc.getValue();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void export_writesVersionEntriesAndCrc_importReadsItBack() throws Exception {
        store();
        pick(R.id.export_data, Intent.ACTION_CREATE_DOCUMENT, R.string.export_failed, (String) null);
        assertEquals(0, file.length());

        Device a = device("A", 0);
        a.setMac("00:11:22:aa:bb:cc");
        a.setWolPort(7);
        a.setRemoteName("Desk");
        store(a, device("B", 1));
        pick(R.id.export_data, Intent.ACTION_CREATE_DOCUMENT, R.string.export_executed);

        List<String> written = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String lineA = "A\u0007127.0.0.1\u000700:11:22:aa:bb:cc\u00077\u0007\u0007Desk\u0007\u0007\u00070";
        String lineB = "B\u0007127.0.0.1\u0007\u00079\u0007\u0007B\u0007\u0007\u00071";
        assertEquals(Arrays.asList("#75", lineA, lineB, crc(lineA, lineB)), written);

        store(device("X", 0));
        pick(R.id.import_data, Intent.ACTION_GET_CONTENT, R.string.import_executed);
        assertEquals("A0 B1", names());
        Device imported = stored().get(0);
        assertEquals("00:11:22:aa:bb:cc", imported.getMac());
        assertEquals(7, imported.getWolPort());
        assertEquals("Desk", imported.getRemoteName());
    }

    @Test
    public void export_aFailedWrite_isReportedAsFailed() {
        store(device("A", 0));
        file = new File("/dev/full");
        pick(R.id.export_data, Intent.ACTION_CREATE_DOCUMENT, R.string.export_failed, (String) null);
    }

    @Test
    public void import_refusesBadOrMissingCrcNewerVersionAndMalformedLine() throws Exception {
        store(device("X", 0));
        String line = "A\u0007127.0.0.1\u0007\u00079\u0007\u0007A\u0007\u0007\u00070";
        String bad = "A\u0007127.0.0.1\u0007\u00079\u0007\u0007A\u00070";
        String malformed = RuntimeEnvironment.getApplication().getString(R.string.malformed_file);
        importFile(R.string.import_failed, malformed, "#75", line, "#12345");
        importFile(R.string.import_failed, malformed, "#75", line);
        importFile(R.string.import_failed, malformed, "#76", line, crc(line));
        importFile(R.string.import_failed, "Malformed file", "#75", bad, crc(bad));
        assertEquals("X0", names());
    }

    @Test
    public void import_entriesWithoutPosition_goOnePastTheLast() throws Exception {
        // Version 56 entries have no position field.
        String a = "A\u0007127.0.0.1\u0007\u00079\u0007\u0007A\u0007\u0007";
        String b = "B\u0007127.0.0.1\u0007\u00079\u0007\u0007B\u0007\u0007";
        store(device("X", 0));
        importFile(R.string.import_executed, null, "#56", a, b, crc(a, b));
        assertEquals("A1 B2", names());
    }
}
