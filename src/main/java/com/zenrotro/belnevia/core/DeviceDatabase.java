/*
 * Stores Device records in one SQLite table keyed by name, and notifies registered listeners after
 * every successful insert, update or delete. Callers first get a database through
 * getReadableDatabase or getWritableDatabase, which also take a shared reentrant lock. They pass
 * that SQLiteDatabase to the query and save methods, then call close, which unlocks once.
 * onUpgrade migrates older schemas to version 4 by adding columns and rewriting rows through the
 * same helpers. Name lookups ignore case, while update and delete match the trimmed name exactly.
 */
package com.zenrotro.belnevia.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceDatabase extends SQLiteOpenHelper {
    // Locks to prevent working with DB from multiple threads
    private final ReentrantLock sharedLock = new ReentrantLock();
    /**
     * Guarded by this object's monitor; as a HashSet, it keeps a single entry when the same
     * listener is added twice.
     */
    private Set<DevicesListener> listeners = new HashSet<>();

    DeviceDatabase(Context ctx) {
        // Schema version 4; raising it routes existing databases through onUpgrade.
        super(ctx, "devices", null, 4);
    }

    /**
     * Writes every column except name into the row whose name equals the trimmed device name. If
     * no row changes, for example for an unknown name or one that differs only in case, the result
     * is GENERIC_ERROR and no listener is called.
     */
    public SaveResult updateDevice(SQLiteDatabase devicesDB, Device device) {
        final ContentValues cValues = new ContentValues();
        cValues.put("ip", device.getIp());
        cValues.put("mac", device.getMac());
        cValues.put("wolpassword", device.getWolPassword());
        cValues.put("wolport", device.getWolPort());
        cValues.put("apikey", device.getApiKey().trim());
        cValues.put("remotename", device.getRemoteName().trim());
        cValues.put("btaddress", device.getBtAddress().trim());
        cValues.put("position", device.getPosition());

        if (devicesDB.update("devices", cValues, " name = ?", new String[]{device.getName().trim()}) == 0) {
            return SaveResult.GENERIC_ERROR;
        }
        // Listeners run on the caller's thread while the monitor is held, so a listener that
        // blocks also delays addListener, removeListener and other notifications.
        synchronized (this) {
            for (DevicesListener listener : listeners) {
                listener.onDevicesChanged();
            }
        }
        return SaveResult.SUCCESS;
    }

    public void addListener(DevicesListener listener) {
        synchronized (this) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(DevicesListener listener) {
        synchronized (this) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void close() {
        // Each get call adds one hold and close removes one, so every get must be matched by its
        // own close on the same thread. Unlocking from a thread that holds no lock throws
        // IllegalMonitorStateException, which is swallowed here.
        try {
            super.close();
        } finally {
            try {
                sharedLock.unlock();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // The lock is taken before opening, so only one thread at a time works with an open
        // database. If opening throws, the hold is given back before rethrowing so the lock is not
        // left taken.
        sharedLock.lock();
        try {
            return super.getReadableDatabase();
        } catch (Exception ex) {
            sharedLock.unlock();
            throw ex;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        sharedLock.lock();
        try {
            return super.getWritableDatabase();
        } catch (Exception ex) {
            sharedLock.unlock();
            throw ex;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase devicesDB) {
        // name is the primary key, so inserting a second row with an identical name fails.
        devicesDB.execSQL("CREATE TABLE devices ( name TEXT PRIMARY KEY NOT NULL," + " ip TEXT, mac TEXT, wolport INTEGER, wolpassword TEXT, apikey TEXT, remotename TEXT, btaddress TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase devicesDB, int oldVersion, int newVersion) {
        // Each block adds the columns its version introduced, so a version 1 database passes
        // through all three blocks in turn on its way to 4.
        if (oldVersion == 1 && (newVersion == 2 || newVersion == 3 || newVersion == 4)) {
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN mac TEXT");
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN wolport INTEGER DEFAULT 9");
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN wolpassword TEXT");
        }
        if ((oldVersion == 1 || oldVersion == 2) && (newVersion == 3 || newVersion == 4)) {
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN apikey TEXT");
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN remotename TEXT");
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN btaddress TEXT");
            devicesDB.execSQL("ALTER TABLE devices ADD COLUMN position INTEGER");
            // Rows are rewritten through updateDevice, which also notifies listeners during the
            // upgrade. A device named web in any case is deleted first; its following update then
            // matches no row, and the GENERIC_ERROR is ignored.
            for (Device device : getAllDevices(devicesDB)) {
                if ("web".equalsIgnoreCase(device.getName())) {
                    deleteDevices(devicesDB, Collections.singletonList(device));
                }
                // While remotename is still null, getRemoteName already returns the name, so this
                // stores that value explicitly in the column.
                device.setRemoteName(device.getName());
                updateDevice(devicesDB, device);
            }
        }
        if ((oldVersion == 1 || oldVersion == 2 || oldVersion == 3) && (newVersion == 4)) {
            // Versions 1 and 2 already gained position in the block above, so only version 3 needs
            // the column here.
            if (oldVersion == 3)
                devicesDB.execSQL("ALTER TABLE devices ADD COLUMN position INTEGER");
            int counter = 0;
            // Numbers rows 0, 1, 2 and so on, in the order the unordered SELECT returns them.
            for (Device device : getAllDevices(devicesDB)) {
                device.setPosition(counter++);
                updateDevice(devicesDB, device);
            }
        } else {
            // Any version pair other than 1, 2 or 3 moving to 4 drops the table and recreates it
            // empty.
            devicesDB.execSQL("DROP TABLE IF EXISTS devices");
            onCreate(devicesDB);
        }
    }

    public SaveResult insertDevice(SQLiteDatabase devicesDB, Device newDevice) {
        ContentValues cValues = new ContentValues();
        // The check ignores case, so PC is rejected when pc exists, even though the primary key
        // alone would allow both.
        Cursor c = devicesDB.rawQuery("SELECT name FROM devices WHERE name = ? COLLATE NOCASE", new String[]{newDevice.getName().trim()});
        if (c.getCount() != 0) {
            c.close();
            return SaveResult.DUPLICATED_NAME;
        }
        c.close();
        if (newDevice.getPosition() < 0) {
            // An unset position places the device last: with positions 0 and 3 stored it gets 4,
            // and with an empty table it gets 1. The caller's Device object is modified.
            newDevice.setPosition(getMaxPosition(devicesDB) + 1);
        }
        cValues.put("name", newDevice.getName().trim());
        cValues.put("ip", newDevice.getIp());
        cValues.put("mac", newDevice.getMac());
        cValues.put("wolpassword", newDevice.getWolPassword());
        cValues.put("wolport", newDevice.getWolPort());
        cValues.put("apikey", newDevice.getApiKey().trim());
        cValues.put("remotename", newDevice.getRemoteName().trim());
        cValues.put("btaddress", newDevice.getBtAddress().trim());
        cValues.put("position", newDevice.getPosition());

        // insert reports failure by returning -1 rather than throwing.
        if (devicesDB.insert("devices", null, cValues) == -1) {
            return SaveResult.GENERIC_ERROR;
        }
        synchronized (this) {
            for (DevicesListener listener : listeners) {
                listener.onDevicesChanged();
            }
        }
        return SaveResult.SUCCESS;
    }

    public void deleteDevices(SQLiteDatabase devicesDB, List<Device> devices) {
        if (devices == null) {
            return;
        }
        // Each name is trimmed and matched exactly; names with no row are skipped without error.
        for (Device device : devices) {
            devicesDB.delete("devices", " name = ?", new String[]{device.getName().trim()});
        }
        // Listeners are notified once per call, even for an empty list or when nothing was
        // deleted.
        synchronized (this) {
            for (DevicesListener listener : listeners) {
                listener.onDevicesChanged();
            }
        }
    }

    /**
     * Case-insensitive, like the duplicate check in insertDevice.
     */
    public boolean deviceExists(SQLiteDatabase devicesDB, String deviceName) {
        Cursor c = devicesDB.rawQuery("SELECT name FROM devices WHERE name = ? COLLATE NOCASE", new String[]{deviceName.trim()});
        if (c.getCount() != 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    public List<Device> getAllDevices(SQLiteDatabase devicesDB) {
        List<Device> out = new ArrayList<>();
        // There is no ORDER BY, so callers that need the saved order must sort by position, which
        // is what Device compares by.
        Cursor c = devicesDB.rawQuery("SELECT * FROM devices", new String[]{});
        while (c.moveToNext()) {
            Device newDevice = new Device();
            newDevice.setName(c.getString(c.getColumnIndex("name")));
            newDevice.setIp(c.getString(c.getColumnIndex("ip")));
            // Values pass through the Device setters, which keep Device defaults for a null API
            // key or remote name, for badly formed mac, wolpassword and btaddress strings, and for
            // negative positions.
            newDevice.setMac(c.getString(c.getColumnIndex("mac")));
            newDevice.setWolPassword(c.getString(c.getColumnIndex("wolpassword")));
            newDevice.setWolPort(c.getInt(c.getColumnIndex("wolport")));
            newDevice.setApiKey(c.getString(c.getColumnIndex("apikey")));
            newDevice.setRemoteName(c.getString(c.getColumnIndex("remotename")));
            newDevice.setBtAddress(c.getString(c.getColumnIndex("btaddress")));
            newDevice.setPosition(c.getInt(c.getColumnIndex("position")));
            out.add(newDevice);
        }
        c.close();
        return out;
    }

    public Device getDevice(SQLiteDatabase devicesDB, String deviceName) {
        // Returns the first case-insensitive match, or null when there is none.
        Cursor c = devicesDB.rawQuery("SELECT * FROM devices WHERE name = ? COLLATE NOCASE", new String[]{deviceName.trim()});
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Device newDevice = new Device();
        newDevice.setName(c.getString(c.getColumnIndex("name")));
        newDevice.setIp(c.getString(c.getColumnIndex("ip")));
        newDevice.setMac(c.getString(c.getColumnIndex("mac")));
        newDevice.setWolPassword(c.getString(c.getColumnIndex("wolpassword")));
        newDevice.setWolPort(c.getInt(c.getColumnIndex("wolport")));
        newDevice.setApiKey(c.getString(c.getColumnIndex("apikey")));
        newDevice.setRemoteName(c.getString(c.getColumnIndex("remotename")));
        newDevice.setBtAddress(c.getString(c.getColumnIndex("btaddress")));
        newDevice.setPosition(c.getInt(c.getColumnIndex("position")));
        c.close();
        return newDevice;
    }

    public int getMaxPosition(SQLiteDatabase devicesDB) {
        // Starts at 0, so an empty table, or one holding only negative positions, reports 0.
        int pos = 0;
        Cursor c = devicesDB.rawQuery("SELECT * FROM devices", new String[]{});
        while (c.moveToNext()) {
            int curPos = c.getInt(c.getColumnIndex("position"));
            if (curPos > pos) {
                pos = curPos;
            }
        }
        c.close();
        return pos;
    }

    /**
     * DUPLICATED_NAME comes only from insertDevice; GENERIC_ERROR marks a failed insert or an
     * update that changed no row.
     */
    public enum SaveResult {SUCCESS, DUPLICATED_NAME, GENERIC_ERROR}

    /**
     * Called on the saving thread after each successful change.
     */
    public interface DevicesListener {
        void onDevicesChanged();
    }
}
