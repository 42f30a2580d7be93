/*
 * Base class for the plugin receivers. It starts services while holding a timed partial wake lock
 * and keeps those locks in a static table keyed by an id written into the service intent.
 * releaseWakeLock takes an intent carrying that id, then releases and forgets the matching lock.
 * Each subclass gets a CommandRegistry built for sending or receiving, and sendResult reports an
 * outcome to an ordered-broadcast host. The lock table and the id counter are accessed only while
 * synchronized on the table.
 */
package com.zenrotro.belnevia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.SparseArray;

import belnevia.command.CommandRegistry;
import plugin.locale.api.tasker.ActivityResults;

public abstract class WakeLockReceiver extends BroadcastReceiver
{
    /**
     * Static, because Android discards a receiver instance once onReceive returns, while the locks
     * must outlive it.
     */
    private static final SparseArray<WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Id 0 is never issued, so an intent without the id extra reads as 0, meaning it carries no
     * lock.
     */
    private static int nextWakeLockId = 1;

    public static boolean releaseWakeLock(Intent intent)
    {
        // Returns false only when the intent carries no id. It returns true even when no lock is
        // stored under that id, for example one already released.
        int wakeLockId = intent.getIntExtra("com.zenrotro.wakelockid", 0);
        if (wakeLockId == 0)
            return false;

        synchronized (wakeLocks)
        {
            WakeLock wakeLock = wakeLocks.get(wakeLockId);
            if (wakeLock != null)
            {
                wakeLock.release();
                wakeLocks.remove(wakeLockId);
            }
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    public static void startServiceCompat(Context context, Intent intent)
    {
        // From Android O on, apps that are not exempt from battery optimization must use
        // startForegroundService; exempt apps use a plain start.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if ((powerManager != null) && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                context.startService(intent);
            else
                context.startForegroundService(intent);
        }
        else
            context.startService(intent);
    }

    public static ComponentName startServiceWithWakeLock(Context context, Intent intent)
    {
        ComponentName result = null;

        synchronized (wakeLocks)
        {
            // When the counter passes Integer.MAX_VALUE it overflows to a negative value and is
            // reset to 1, so issued ids stay positive and nonzero.
            int wakeLockId = nextWakeLockId++;
            if (nextWakeLockId <= 0)
                nextWakeLockId = 1;

            // The id is put into the intent before starting the service, so the service receives
            // it.
            intent.putExtra("com.zenrotro.wakelockid", wakeLockId);

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                    result = context.startService(intent);
                else
                    result = context.startForegroundService(intent);
            }
            else
                result = context.startService(intent);

            // A null result means no service was started; no lock is taken and the id is not
            // stored.
            if (result == null)
                return null;

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + result.flattenToShortString());
            // Not reference-counted, so one release ends the lock. The 60-second timeout ends it
            // even if release never happens.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60L * 1000);

            wakeLocks.put(wakeLockId, wakeLock);
        }

        return result;
    }

    protected CommandRegistry commandRegistry;

    public WakeLockReceiver(boolean isSender)
    {
        commandRegistry = new CommandRegistry(isSender);
    }

    /**
     * Acts only on ordered broadcasts. Result extras are attached only when the host wants them,
     * and the code is RESULT_OK on success and 2 otherwise.
     */
    protected void sendResult(Intent intent, Bundle tmpResult, boolean success)
    {
        if (isOrderedBroadcast())
        {
            if (ActivityResults.ResultSender.isResultWanted(intent.getExtras()))
                ActivityResults.putResult(getResultExtras(true), tmpResult);

            if (success)
                setResultCode(Activity.RESULT_OK);
            else
                setResultCode(2); // plugin action failed
        }
    }
}
