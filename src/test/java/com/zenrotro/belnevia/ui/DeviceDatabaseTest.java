/*
 * Checks DeviceDatabase inside the Robolectric app in two ways: where a device stored without a
 * position is placed, and that a database file in the version-2 layout is opened with its rows
 * kept. The upgrade test writes that older file by hand at the path the app's database uses. It
 * then reads the rows back through the shared helpers in Devices.
 */
package com.zenrotro.belnevia.ui;

import static com.zenrotro.belnevia.ui.Devices.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    @Test
    public void insertDevice_withoutPosition_goesOnePastTheLast() {
        // A position of -1 means one past the highest stored position: A sits at 5, so X gets 6
        // and Y then gets 7.
        store(device("A", 5), device("X", -1), device("Y", -1));
        assertEquals("A5 X6 Y7", names());
    }

    @Test
    public void upgradeFromVersion2_keepsStoredDevices() {
        DeviceDatabase db = BelneVia.fromContext(RuntimeEnvironment.getApplication()).getDatabase();
        File file;
        try {
            // The helper is opened only to learn the file path, and it is closed before the file
            // is deleted and rewritten.
            file = new File(db.getReadableDatabase().getPath());
        } finally {
            db.close();
        }
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v2.execSQL("CREATE TABLE devices (name TEXT PRIMARY KEY NOT NULL, ip TEXT, mac TEXT,"
                + " wolport INTEGER DEFAULT 9, wolpassword TEXT)");
        v2.execSQL("INSERT INTO devices VALUES ('Desk', '127.0.0.1', '00:11:22:33:44:55', 7, NULL)");
        v2.execSQL("INSERT INTO devices VALUES ('web', '127.0.0.1', NULL, 9, NULL)");
        v2.execSQL("INSERT INTO devices VALUES ('Laptop', '127.0.0.1', NULL, 9, NULL)");
        // Marking the file as version 2 makes the next open run the upgrade on these rows.
        v2.setVersion(2);
        v2.close();

        try {
            // Of the three rows written, only Desk and Laptop come back, numbered 0 and 1 in
            // insert order; Desk also keeps its MAC and port and gets its own name as remote name.
            assertEquals("Desk0 Laptop1", names());
            Device desk = stored().get(0);
            assertEquals("00:11:22:33:44:55", desk.getMac());
            assertEquals(7, desk.getWolPort());
            assertEquals("Desk", desk.getRemoteName());
        } finally {
            SQLiteDatabase.deleteDatabase(file); // the next test starts from a new database
        }
    }
}
