/*
 * Loads the saved devices from the app database on a background thread and sorts them. On Android
 * 7.1 and later it then rebuilds the dynamic launcher shortcuts, one per device up to the platform
 * limit, and each one sends an intent to this package naming the device as its target. Pinned
 * shortcuts are then enabled or disabled according to whether their target still matches a device
 * name. While started, the loader listens to the database; change notices are posted to the main
 * thread and trigger a reload.
 */
package com.zenrotro.belnevia.ui.devicelist;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DeviceListLoader extends AsyncTaskLoader<List<Device>> implements DeviceDatabase.DevicesListener
{
    private List<Device> devices;
    /**
     * Bound to the main looper so that onContentChanged runs on the main thread, whichever thread
     * calls onDevicesChanged.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DeviceListLoader(Context context)
    {
        super(context);
    }

    /**
     * The TARGET extra holds the device name and is the value read back later when pinned
     * shortcuts are checked; EXTRA_TEXT is left empty.
     */
    private Intent createTargetIntent(String name)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("com.zenrotro.extra.TARGET", name);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        return intent;
    }

    /**
     * Cuts the formatted send_to string to at most 15 characters: a 40-character result keeps its
     * first 15, and a 9-character one is kept whole.
     */
    public static String buildShortcutLabel(Context ctx, String name)
    {
        String label = ctx.getString(R.string.send_to, name);
        return label.substring(0, Math.min(label.length(), 15));
    }

    /**
     * Keeps at most the first 10 characters, and is used for the short label of each shortcut.
     */
    public static String truncateName(String name)
    {
        return name.substring(0, Math.min(name.length(), 10));
    }

    @Override
    public void onDevicesChanged()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onContentChanged();
            }
        });
    }

    @Override
    public List<Device> loadInBackground()
    {
        try
        {
            // Try-with-resources closes the database after the read; any exception gives an empty
            // list instead of failing the load.
            try (DeviceDatabase db = BelneVia.fromContext(getContext().getApplicationContext()).getDatabase())
            {
                devices = db.getAllDevices(db.getReadableDatabase());
            }
        }
        catch (Exception e)
        {
            devices = new ArrayList<>();
        }
        // Natural Device order decides which devices get the limited shortcut slots.
        Collections.sort(devices);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1)
        {
            ShortcutManager shortCutMgr = (ShortcutManager)getContext().getSystemService(Context.SHORTCUT_SERVICE);

            // Without a shortcut service the sorted list is still returned, but the shortcuts are
            // not updated.
            if (shortCutMgr == null)
                return devices;

            List<ShortcutInfoCompat> newList = new ArrayList<ShortcutInfoCompat>();
            int maxShortCuts = ShortcutManagerCompat.getMaxShortcutCountPerActivity(getContext());
            for (Device device : devices)
            {
                // Once the limit is reached the remaining devices are skipped: with a limit of 4
                // and 6 devices, only the first 4 after sorting get shortcuts.
                if (newList.size() < maxShortCuts)
                {
                    // The device name is both the shortcut id and, through the intent extra, the
                    // target checked in the pinned-shortcut pass.
                    ShortcutInfoCompat.Builder shortCutBuilder = new ShortcutInfoCompat.Builder(getContext(), device.getName());
                    shortCutBuilder.setShortLabel(truncateName(device.getName()));
                    shortCutBuilder.setCategories(new HashSet<>(Collections.singletonList("android.intent.category.DEFAULT")));
                    shortCutBuilder.setLongLabel(buildShortcutLabel(getContext(), device.getName()));
                    shortCutBuilder.setIcon(IconCompat.createWithResource(getContext(), R.mipmap.ic_send_direct));
                    shortCutBuilder.setIntent(createTargetIntent(device.getName()));
                    newList.add(shortCutBuilder.build());
                }
            }
            // All dynamic shortcuts are cleared first, so devices that are gone lose theirs; if
            // adding the new set throws IllegalArgumentException, none remain.
            ShortcutManagerCompat.removeAllDynamicShortcuts(getContext());
            try
            {
                ShortcutManagerCompat.addDynamicShortcuts(getContext(), newList);
            }
            catch (IllegalArgumentException e)
            {
                // ignored
            }

            // Enabled pinned shortcuts whose target matches no device name are disabled with the
            // shortcut_disabled message, and disabled ones whose target matches again are
            // re-enabled.
            List<ShortcutInfo> shortcuts = shortCutMgr.getPinnedShortcuts();

            ArrayList<String> disableIds = new ArrayList<String>();
            ArrayList<String> enableIds = new ArrayList<String>();
            for (ShortcutInfo si : shortcuts)
            {
                Intent intent = si.getIntent();
                // A pinned shortcut with no intent has no target to compare and is left as it is.
                if (intent == null)
                    continue;
                String target = intent.getStringExtra("com.zenrotro.extra.TARGET");
                if (si.isEnabled())
                {
                    boolean found = false;
                    for (Device device : devices)
                    {
                        if (device.getName().equals(target))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        disableIds.add(si.getId());
                }
                else
                {
                    boolean found = false;
                    for (Device device : devices)
                    {
                        if (device.getName().equals(target))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        enableIds.add(si.getId());
                    }
                }
            }
            // The batch calls are made only when there is something to change.
            if (disableIds.size() > 0)
                shortCutMgr.disableShortcuts(disableIds, getContext().getString(R.string.shortcut_disabled));
            if (enableIds.size() > 0)
                shortCutMgr.enableShortcuts(enableIds);
        }

        return devices;
    }

    @Override
    protected void onReset()
    {
        // Ensure the loader is stopped
        onStopLoading();

        if(devices != null)
        {
            devices = null;
        }

        // Undoes the listener registration from onStartLoading; because the cached list was
        // cleared, the next start does a full load.
        BelneVia.fromContext(getContext().getApplicationContext()).getDatabase().removeListener(this);
    }

    @Override
    protected void onStartLoading()
    {
        // Delivering the cached list first lets the UI show it at once, even if a reload follows.
        if(devices != null)
        {
            // Immediately deliver old data
            deliverResult(devices);
        }

        BelneVia.fromContext(getContext().getApplicationContext()).getDatabase().addListener(this);

        // takeContentChanged also clears the flag, so a change reported while the loader was
        // stopped causes one reload here.
        if(takeContentChanged() || devices == null)
        {
            // If the data has changed while this loader is stopped
            // or if we don't have any data yet, force a load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // The loader's been stopped, cancel the load
        // so the loader know it's no longer active
        cancelLoad();
    }

}
