/*
 * Creates the app's Android notification channels and posts the permission-problem notifications.
 * Channels are defined by the ChannelType enum; createChannel must run before posting on a
 * channel, and both notify methods call it first. On API levels below 26 the channel methods do
 * nothing, because channels do not exist there.
 */
package com.zenrotro.belnevia.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.MainActivity;

public class NotificationHelper
{

    /**
     * Creates the channel only if it is missing; an existing channel is left as is, since Android
     * keeps importance and similar settings fixed once a channel exists.
     */
    public static void createChannel(Context context, ChannelType channelType) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager == null)
                return;
            NotificationChannel nc = mNotificationManager.getNotificationChannel(channelType.getChannelId());
            if(nc == null) {
                nc = new NotificationChannel(channelType.getChannelId(), channelType.getName(context), channelType.getImportance());
                nc.setDescription(channelType.getDescription(context));
                nc.setShowBadge(channelType.isShowBadge());
                if(channelType.getVibrationPattern() != null) {
                    nc.setVibrationPattern(channelType.getVibrationPattern());
                    nc.enableVibration(true);
                }
                // A light color of 0 means no LED; a null vibration pattern leaves vibration at
                // the system default.
                if(channelType.getLightColor() != 0) {
                    nc.enableLights(true);
                    nc.setLightColor(channelType.getLightColor());
                }
                mNotificationManager.createNotificationChannel(nc);
            }
        }
    }

    /**
     * Posts a low-priority notification that opens MainActivity once. Id 4 keeps this distinct
     * from the auth (3) and storage (5) notifications, so they can be shown at the same time.
     */
    public static void notifyPermissionError(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_ONE_SHOT lets the pending intent fire only once, so a second tap on the same
        // notification does nothing.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChannelType channel = ChannelType.ONGOING;
        NotificationHelper.createChannel(context, channel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel.getChannelId());
        mBuilder.setSmallIcon(R.drawable.ic_report_problem)
                .setColor(Color.RED)
                .setContentTitle(context.getString(R.string.permission_error))
                .setContentText(context.getString(R.string.tap_to_fix))
                .setContentIntent(pi);
        if(mNotificationManager != null)
            mNotificationManager.notify(4, mBuilder.build());
    }

    /**
     * Same as notifyPermissionError but with storage-specific text and id 5, so both can be shown
     * at once.
     */
    public static void notifyStoragePermissionError(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChannelType channel = ChannelType.ONGOING;
        NotificationHelper.createChannel(context, channel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel.getChannelId());
        mBuilder.setSmallIcon(R.drawable.ic_report_problem)
                .setColor(Color.RED)
                .setContentTitle(context.getString(R.string.storage_permission_error))
                .setContentText(context.getString(R.string.tap_to_fix))
                .setContentIntent(pi);
        if(mNotificationManager != null)
            mNotificationManager.notify(5, mBuilder.build());
    }


    /**
     * Registers every channel and, for channels that already exist, refreshes name and
     * description, which Android does apply when a channel is created again. New channels made
     * here get only name, description and importance.
     */
    public static void createAllChannels(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager == null)
                return;
            for(ChannelType channelType: ChannelType.values()) {
                NotificationChannel nc = mNotificationManager.getNotificationChannel(channelType.getChannelId());
                if(nc == null) {
                    nc = new NotificationChannel(channelType.getChannelId(), channelType.getName(context), channelType.getImportance());
                    nc.setDescription(channelType.getDescription(context));
                    mNotificationManager.createNotificationChannel(nc);
                }
                else {
                    nc.setName(channelType.getName(context));
                    nc.setDescription(channelType.getDescription(context));
                    mNotificationManager.createNotificationChannel(nc);
                }
            }
        }
    }


    /**
     * Each constant fixes a channel's id, string resources, importance and badge setting; the id
     * is what the system and NotificationCompat.Builder use to match the channel.
     */
    public enum ChannelType {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManagerCompat.IMPORTANCE_HIGH, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManagerCompat.IMPORTANCE_MIN, false);

        private String channelId;
        private int nameResId;
        private int descriptionResId;
        private int importance;
        private boolean showBadge;
        private int lightColor;
        private long[] vibrationPattern;

        ChannelType(String channelId, int nameResId, int descriptionResId, int importance, boolean showBadge) {
            this.channelId = channelId;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
            this.importance = importance;
            this.showBadge = showBadge;
            // The constructor always sets these to defaults, so every constant here has no light
            // and no custom vibration.
            this.lightColor = 0;
            this.vibrationPattern = null;
        }


        public int getLightColor(){
            return lightColor;
        }

        /**
         * The name and description are looked up at call time, so they follow the current locale.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionResId);
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }



}
