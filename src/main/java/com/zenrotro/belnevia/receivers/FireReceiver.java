/*
 * Executes plugin actions delivered as Locale/Tasker fire-setting broadcasts. onReceive checks the
 * action, scrubs the intent and its settings bundle, drops bundles the inherited commandRegistry
 * does not accept, and then chooses the operation by the ordinal stored in the bundle. Most
 * operations build an intent through HelperService and start it with startServiceWithWakeLock,
 * which holds a timed wake lock while the service starts. Message, IFTTT, file, info and wake-up
 * sends first require the app to be exempt from battery optimization. On ordered broadcasts,
 * several branches set result code 3 and pass the original intent along with the service request.
 */
package com.zenrotro.belnevia.receivers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import plugin.locale.api.bundle.BundleScrubber;
import belnevia.command.OperationType;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.bluetooth.BluetoothService;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.belnevia.wifi.WifiService;
import com.zenrotro.flipper.FileDescription;

import java.util.List;

public class FireReceiver extends WakeLockReceiver
{
    /**
     * Passes true as isSender, so the base class builds its CommandRegistry in sender mode.
     */
    public FireReceiver()
    {
        super(true);
    }

    /**
     * Returns true below Android M, when no PowerManager is available, or when the app is exempt
     * from battery optimization. Otherwise it reports failure with an "%errmsg" extra (on ordered
     * broadcasts only), posts a permission-error notification, and returns false so the caller
     * abandons the action.
     */
    private boolean ensureNotBatteryOptimized(Context context, Intent intent)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (powerManager != null) &&
                (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())))
        {
            if (isOrderedBroadcast())
            {
                Bundle tmpResult = new Bundle();
                tmpResult.putString("%errmsg", context.getString(R.string.battery_optimized));
                sendResult(intent, tmpResult, false);
            }

            NotificationHelper.notifyPermissionError(context);

            return false;
        }

        return true;
    }

    // Result code 3 means the result is pending, 2 means the action failed.
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored without setting a result code.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
            return;

        BundleScrubber.scrubIntent(intent);

        Bundle params = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrubBundle(params);

        // Bundles the registry does not accept are dropped silently, before the operation index is
        // read from them.
        if (!commandRegistry.accepts(params))
            return;

        // The operation is stored as an enum ordinal, so reordering OperationType constants would
        // make saved settings run a different operation.
        OperationType operation = OperationType.values()[params.getInt("com.zenrotro.belnevia.extra.OPERATION")];
        switch (operation)
        {
            case FORCE_CONNECT:
                // On Android Q and later this branch does nothing.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
                {
                    String ssid = params.getString("com.zenrotro.belnevia.extra.SSID");
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    if (wifiManager == null)
                        return;

                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list == null)
                        return;

                    for (WifiConfiguration config : list)
                    {
                        // WifiConfiguration.SSID holds a UTF-8 name wrapped in double quotes, so
                        // the bundle's plain SSID is quoted before comparing; for example, ssid
                        // MyNet matches a stored SSID of "MyNet" with the quotes. Only the first
                        // match is used: the device disconnects, enables that network while
                        // disabling the others, and then reconnects.
                        if ((config.SSID != null) && config.SSID.equals("\"" + ssid + "\""))
                        {
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(config.networkId, true);
                            wifiManager.reconnect();
                            break;
                        }
                    }
                }
                break;
            case SEND_MSG:
                if (!ensureNotBatteryOptimized(context, intent))
                    return;

                // The TTL stays -1 when the extra is absent or is not a whole number, because
                // parseLong throws and the exception is swallowed.
                long ttl = -1;
                try
                {
                    ttl = Long.parseLong(params.getString("com.zenrotro.belnevia.extra.TTL", ""));
                } catch (NumberFormatException ignored)
                {
                }

                // The send method defaults to 1 when the bundle has none.
                Intent msgIntent = HelperService.createSendIntent(context,
                        params.getInt("com.zenrotro.belnevia.extra.SEND_METHOD", 1),
                        params.getString("com.zenrotro.belnevia.extra.MESSAGE"), intent,
                        params.getString("com.zenrotro.belnevia.extra.TARGET"), ttl);

                setResultCode(3);
                startServiceWithWakeLock(context, msgIntent);
                break;
            // Unlike a message send, the IFTTT send sets no pending result code and passes no
            // original intent.
            case SEND_IFTTT:
                if (!ensureNotBatteryOptimized(context, intent))
                    return;

                String v1 = params.getString("com.zenrotro.belnevia.extra.VAR1");
                String v2 = params.getString("com.zenrotro.belnevia.extra.VAR2");
                String v3 = params.getString("com.zenrotro.belnevia.extra.VAR3");

                Intent iftttIntent = HelperService.createIftttIntent(context, params.getString("com.zenrotro.belnevia.extra.EVENT"),
                        v1, v2, v3);
                startServiceWithWakeLock(context, iftttIntent);
                break;
            case SEND_FILE:
                if (!ensureNotBatteryOptimized(context, intent))
                    return;

                setResultCode(3);

                // Only the target and the file are filled in; the message, encrypted and sent
                // flags keep the constructor defaults. The file comes from parsing the bundle's
                // FILE string as a Uri.
                TransferRequest request = new TransferRequest();
                request.setTarget(params.getString("com.zenrotro.belnevia.extra.TARGET"));
                request.setFile(new FileDescription(context, Uri.parse(params.getString("com.zenrotro.belnevia.extra.FILE"))));

                Intent uploadIntent = HelperService.createUploadIntent(context, params.getInt("com.zenrotro.belnevia.extra.SEND_METHOD",
                        1), request, intent);
                startServiceWithWakeLock(context, uploadIntent);
                break;
            case SEND_INFO:
                if (!ensureNotBatteryOptimized(context, intent))
                    return;

                Intent sendIntent = HelperService.createSendInfoIntent(context, params.getString("com.zenrotro.belnevia.extra.TARGET"));
                startServiceWithWakeLock(context, sendIntent);
                break;
            case WOL_WAKEUP:
                if (!ensureNotBatteryOptimized(context, intent))
                    return;

                String macAddress = params.getString("com.zenrotro.belnevia.extra.TARGET");

                Intent wakeIntent;
                // Only an ordered broadcast gets the pending code and has its intent handed to the
                // wake-up request; otherwise null is passed.
                if (isOrderedBroadcast())
                {
                    setResultCode(3);
                    wakeIntent = HelperService.createWakeupIntent(context, macAddress, intent);
                }
                else
                    wakeIntent = HelperService.createWakeupIntent(context, macAddress, null);

                startServiceWithWakeLock(context, wakeIntent);
                break;
            case BT_SERVICE:
                // Without Bluetooth hardware the action is skipped and no result code is set.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
                    break;

                // BT_STATUS true starts BluetoothService through startServiceCompat (without a
                // wake lock), and false stops it.
                if (params.getBoolean("com.zenrotro.belnevia.extra.BT_STATUS"))
                {
                    Intent btIntent = new Intent(context, BluetoothService.class);
                    startServiceCompat(context, btIntent);
                }
                else
                {
                    Intent btIntent = new Intent(context, BluetoothService.class);
                    context.stopService(btIntent);
                }
                break;
            case WIFI_SERVICE:
                // Without Wi-Fi hardware an ordered broadcast is answered with failure code 2.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
                {
                    if (isOrderedBroadcast())
                        setResultCode(2);

                    break;
                }

                if (params.getBoolean("com.zenrotro.belnevia.extra.WIFI_STATUS"))
                {
                    // The hotspot flag defaults to false. The third argument is true only when
                    // WifiService is not already running. The pending code 3 leaves the final
                    // result to the started service.
                    Intent wifiIntent = WifiService.createHotspotIntent(context,
                            params.getBoolean("com.zenrotro.belnevia.extra.HOTSPOT_STATUS", false),
                            !WifiService.isRunning(), intent);

                    if (isOrderedBroadcast())
                        setResultCode(3);

                    startServiceCompat(context, wifiIntent);
                }
                else
                {
                    // Stopping is reported as an immediate success instead of a pending result.
                    if (isOrderedBroadcast())
                        setResultCode(Activity.RESULT_OK);

                    Intent wifiIntent = new Intent(context, WifiService.class);
                    context.stopService(wifiIntent);
                }
                break;
            // CHANGE_IP skips the battery-optimization check and sets no result code.
            case CHANGE_IP:
                Intent ipIntent = HelperService.createChangeIpIntent(context,
                        params.getString("com.zenrotro.belnevia.extra.TARGET"),
                        params.getString("com.zenrotro.belnevia.extra.ADDRESS"));
                startServiceWithWakeLock(context, ipIntent);
                break;
        }
    }
}
