/*
 * Checks whether the app may use data in the background on a metered network, and keeps a warning
 * notification in step with the answer. isBackgroundDataAllowed is the public entry point. On API
 * 24 and above it either cancels or posts the warning, so the two private helpers must keep using
 * the same notification id 2. A later call therefore clears the warning once the restriction is
 * lifted.
 */
package com.zenrotro.belnevia.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.NotificationHelper;

public class BackgroundDataChecker extends ContextWrapper {

    /**
     * Any Context works as the base; system services, strings and the package name all resolve
     * through it.
     */
    public BackgroundDataChecker(Context base) {
        super(base);
    }

    /**
     * Removes the warning posted under id 2 by showBackgroundDataNotification; if the ids drifted
     * apart, a stale warning would stay visible. A null manager means nothing is cancelled.
     */
    private void cancelBackgroundNotification() {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(2);
    }

    /**
     * Reached only from the API 24 branch of isBackgroundDataAllowed, which is what makes the N
     * target hold.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void showBackgroundDataNotification() {
        Intent intent =
                new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        // The package URI points the settings screen at this app's own entry instead of a generic
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        // NEW_TASK is needed because the base context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ONE_SHOT lets the pending intent be sent only once, so each posted warning opens
        // settings at most once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);

        NotificationManager nm = ((NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE));

        NotificationHelper.ChannelType type =
                NotificationHelper.ChannelType.PERM_CHANNEL;
        // The channel is created before the notification is built, because on API 26 and above a
        // notification posted to an unregistered channel is not shown.
        NotificationHelper.createChannel(this, type);
        NotificationCompat.Builder builder = new
                NotificationCompat.Builder(this, type.getChannelId())
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(getString(R.string.background_data_error))
                .setColor(Color.RED)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.tap_to_fix));

        if (nm != null) {
            nm.notify(2, builder.build());
        }
    }

    /**
     * Answers true whenever no restriction is found. Below API 24 it returns true without any
     * check, and a missing ConnectivityManager also gives true without touching the notification.
     */
    public boolean isBackgroundDataAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm =
                    (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return true;
            // The restriction only matters on a metered network; on an unmetered one any leftover
            // warning is cancelled and true is returned.
            if (cm.isActiveNetworkMetered()) {
                // Only RESTRICT_BACKGROUND_STATUS_ENABLED blocks data. WHITELISTED and DISABLED
                // both count as allowed, so for example a whitelisted app on metered data cancels
                // the warning and gets true.
                if (cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    cancelBackgroundNotification();
                    return true;
                } else {
                    showBackgroundDataNotification();
                    return false;
                }
            } else {
                cancelBackgroundNotification();
                return true;
            }
        } else
            return true;
    }
}
