/*
 * Puts a Service into the foreground with a minimum-priority ongoing notification described by a
 * NotificationSpec, and later takes it out again. This only happens on API 26 and above, and only
 * when the app is not exempt from battery optimizations, the same case in which startServiceCompat
 * uses startForegroundService. The started flag records whether startForeground ran, so
 * stopForegroundNotification only undoes a foreground start that actually happened.
 */
package com.zenrotro.belnevia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.ui.MainActivity;

import java.lang.ref.WeakReference;

public class ForegroundNotifier extends ContextWrapper {

    /**
     * A weak reference, so this helper does not keep a destroyed service alive; once the reference
     * is cleared, both start and stop do nothing.
     */
    private WeakReference<Service> serviceRef;
    private NotificationSpec spec;
    /**
     * Set to true only after startForeground has been called.
     */
    private boolean started;

    /**
     * The same service is the base context for resources and the target of startForeground.
     */
    public ForegroundNotifier(Service service,
                              NotificationSpec spec) {
        super(service);
        this.spec = spec;
        serviceRef = new WeakReference<>(service);
    }

    private void postForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // An exempt app posts nothing here, so started stays false and a later stop does
            // nothing.
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {

                NotificationHelper.ChannelType type =
                        NotificationHelper.ChannelType.ONGOING;
                // The channel must exist before the notification is built on API 26 and above.
                NotificationHelper.createChannel(this, type);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                        type.getChannelId())
                        .setSmallIcon(spec.getIcon())
                        .setContentTitle(spec.getTitle(this))
                        .setContentText(spec.getText(this));

                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                // The big-text style shows the same text in full when the notification is
                // expanded.
                bigText.bigText(spec.getText(this));

                builder.setStyle(bigText);
                // PRIORITY_MIN and the service category keep the notification as unobtrusive as
                // the platform allows.
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setCategory(Notification.CATEGORY_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    //noinspection deprecation
                    builder.setColor(getResources().getColor(
                            R.color.colorAccent));
                else
                    //noinspection ResourceType
                    builder.setColor(getResources().getColor(
                            R.color.colorAccent, null));
                // Tapping opens MainActivity on top of its declared parent stack. If building the
                // intent throws, the notification is still posted, just without a tap action.
                try {
                    Intent nIntent = new Intent(this, MainActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(nIntent);

                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                } catch (Exception e) {
                }

                Service service = serviceRef.get();
                if (service != null) {
                    Notification notification = builder.build();
                    // The spec's id doubles as the notification id for startForeground.
                    service.startForeground(spec.getId(), notification);
                    started = true;
                }
            }
        }
    }

    public void startForegroundNotification() {
        postForegroundNotification();
    }

    /**
     * stopForeground(true) also removes the notification that startForeground posted.
     */
    public void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            if (service != null && started) {
                service.stopForeground(true);
            }
        }
    }

    /**
     * Holds resource ids for icon, title and text plus the notification id. The strings are
     * resolved on each call with the context passed in.
     */
    protected static class NotificationSpec {

        private int icon;
        private int titleRes;
        private int textRes;
        private int id;

        public NotificationSpec(int icon, int titleRes, int
                textRes, int id) {
            this.icon = icon;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.id = id;
        }

        public int getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

    }
}
