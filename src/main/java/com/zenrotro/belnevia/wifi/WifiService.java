/*
 * Runs as a foreground service that owns this app's wi-fi networking. onCreate builds the
 * notification, starts a MessageServer, a HandlerThread with its FileSendHandler, a
 * SharedFileServer and a RegistrationServer, and may turn wi-fi on; onDestroy stops them and turns
 * wi-fi back off if this service turned it on. Incoming JSON messages reach handleMessage on the
 * main thread and are rebroadcast as query intents. onStartCommand queues file transfers or starts
 * and stops a local-only hotspot, reporting hotspot outcomes to the requesting intent through
 * ActivityResults.
 */
package com.zenrotro.belnevia.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.services.CloudListenerService;

import common.support.app.permission.PermissionHelper;
import plugin.locale.api.tasker.ActivityResults;

import org.json.JSONObject;

/**
 * This is the entry point to manage the wi-fi sending
 * operations
 *
 */
public class WifiService extends Service implements Handler.Callback,
		SharedPreferences.OnSharedPreferenceChangeListener, HotspotCallback.Listener {

	/**
	 * Thread to handle registration requests
	 */
	private RegistrationServer registrationServer;
	
	/**
	 * Background server thread started with the service
	 */
	private SharedFileServer fileServer;

	/**
	 * A thread to manage incoming transfer requests
	 */
	private HandlerThread workerThread;
	
	/**
	 * The handler for the worker thread
	 */
	private FileSendHandler transferHandler;
	
	/**
	 * The persistent service notification
	 */
	private Notification notification;
	
	/**
	 * The service notification manager
	 */
	private NotificationManager notificationManager;
	
	/**
	 * False when the wi-fi was off and had to be turned on by this service
	 */
	private boolean wifiWasEnabled;
	
	/**
	 * The wifi manager
	 */
	private WifiManager wifiManager;
	
	/**
	 * The Wifi lock that is used to keep the wi-fi radio awake
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * The actual callback for the local only hotspot.
	 */
	private HotspotCallback hotspotCallback;

	/**
	 * Provide a running state
	 */
	private static boolean running;
	
	/**
	 * Created in onCreate, but started only by startServers and shut down by stopServers.
	 */
	private MessageServer messageServer;
	
	public static String formatIpAddress(int ipAddress) {
		String ipString = String.valueOf((ipAddress & 0xff));
		ipString += "." + (((ipAddress >>>= 8) & 0xff));
		ipString += "." + (((ipAddress >>>= 8) & 0xff));
		ipString += "." + (((ipAddress >>>= 8) & 0xff));		

		return ipString;
	}
	
	/**
	 * Only builds the notification into the field; callers must still pass it to startForeground
	 * or notify for it to show.
	 */
	@SuppressLint({"NewApi"})
	private void updateNotification() {
		NotificationHelper.ChannelType type = NotificationHelper.ChannelType.ONGOING;
		NotificationHelper.createChannel(this, type);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, type.getChannelId());
		builder.setSmallIcon(R.drawable.ic_wifi_service);
		builder.setCategory("service");
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setColor(Color.rgb(0x7c,0x4d,0xff));

		builder.setTicker(getString(R.string.wifi_running));
		// The text depends on whether a hotspot callback exists, so the notification is rebuilt
		// after every hotspot state change.
		if (hotspotCallback != null) {
			builder.setContentText(getString(R.string.wifi_running_hotspot));
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(getString(R.string.wifi_running_hotspot));
			builder.setStyle(bigStyle);
		} else {
			builder.setContentText(getString(R.string.wifi_running));
		}
		notification = builder.build();
	}

	/**
	 * Produce an intent that can be used to start the service
	 *
	 * @param context used to resolve the service
	 */
	public static Intent createStartIntent(Context context) {
		// A plain start is a hotspot intent with enabled false, so it also stops any running
		// hotspot.
		return createHotspotIntent(context, false, false, null);
	}

	/**
	 * Produce an intent to start or stop the hotspot
	 *
	 * @param context the context to use to create the intent
	 * @param enabled if true, enable the hotspot; otherwise it should be terminated.
	 * @param stopOnError indicates if the service should be stopped if there is an error
	 * @param host the intent to use as the return intent
	 * @return a new intent for the service
	 */
	public static Intent createHotspotIntent(Context context, boolean enabled, boolean stopOnError, Intent host) {
		Intent intent = new Intent(context, WifiService.class);
		intent.setAction("com.zenrotro.belnevia.action.HOTSPOT");
		intent.putExtra("com.zenrotro.belnevia.extra.HOTSPOT", enabled);
		intent.putExtra("com.zenrotro.belnevia.extra.STOP_ON_ERROR", stopOnError);
		if (host != null) {
			intent.putExtra("com.zenrotro.belnevia.extra.HOST", host);
		}
		return intent;
	}

	/**
	 * Predicate to indicate if the service is currently running
	 *
	 * @return true if running, false otherwise
	 */
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Start the hotspot, if it has not already been started.
	 *
	 * @param host the original intent that started the service
	 */
	private void startHotspot(Intent host) {
		// Needs Android O or later; below that, or if a hotspot is already starting or running,
		// nothing happens and no result is sent.
		if (hotspotCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			hotspotCallback = new HotspotCallback(this, host);
			try {
				wifiManager.startLocalOnlyHotspot(hotspotCallback, null);
			} catch (Exception e) {
				// Resetting the callback lets a later request try again; code 2 with %errmsg is
				// the failure reply this service sends.
				hotspotCallback = null;
				Bundle data = new Bundle();
				data.putString("%errmsg", e.getMessage());
				ActivityResults.ResultSender.sendResult(this, host, 2, data);
			}
		}
	}
	
	/**
	 * Stop the hotspot, if running
	 */
	private void stopHotspot() {
		if (hotspotCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				hotspotCallback.close();
			} catch (Exception ignore) {}
			// Cleared even if close threw, so a new start is allowed.
			hotspotCallback = null;
		}
	}
	
	public boolean isLocationEnabled() {
		// Starting from OFF means a missing setting counts as location disabled.
		int locationMode = Settings.Secure.LOCATION_MODE_OFF;
		try {
			locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException ignore) { }
		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try {
			String jsonMessage = (String) msg.obj;
			JSONObject json = new JSONObject(jsonMessage);
			// from_device and user_message are required, because getString throws if either is
			// missing and the whole message is dropped. target_device is optional: optString gives
			// an empty string when it is absent, and then no TO extra is added.
			String fromDevice = json.getString("from_device");
			String userMessage = json.getString("user_message");

			String toDevice = json.optString("target_device");

			Bundle data = new Bundle();
			Intent queryIntent = CloudListenerService.createQueryIntent();
			data.putString("com.zenrotro.belnevia.extra.FROM", fromDevice);
			data.putString("com.zenrotro.belnevia.extra.MESSAGE", userMessage);
			if (!TextUtils.isEmpty(toDevice)) {
				data.putString("com.zenrotro.belnevia.extra.TO", toDevice);
			}
			ActivityResults.PassThroughData.attachData(queryIntent, data);
			sendBroadcast(queryIntent);
		} catch (Exception ignore) {}

		// Always reports the message as handled, even when parsing failed.
		return true;
	}
	
	/**
	 * Enable the various network components that this application needs to
	 * make network send data.
	 */
	void startServers(boolean autoWifi) {
		// Defaults to true, so stopServers leaves wi-fi alone unless the check below found it off
		// and switched it on. The check runs only below Android Q and counts wi-fi as on when
		// helper.isApEnabled() is true.
		wifiWasEnabled = true;
		
		// On older devices, try to detect whether to enable wi-Fi or not
		if (autoWifi && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			WifiNetworkHelper helper = new WifiNetworkHelper(this);
			wifiWasEnabled = wifiManager.isWifiEnabled() || helper.isApEnabled();
			if (!wifiWasEnabled) {
				wifiManager.setWifiEnabled(true);
			}
		}
		messageServer.start();
	}
	
	/**
	 * Disable the various network components that this application needs to
	 * make network send data.
	 */
	void stopServers() {
		// Pairs with startServers: wi-fi is switched off only if this service switched it on.
		if (!wifiWasEnabled) {
			wifiManager.setWifiEnabled(false);
		}
		messageServer.shutdown();
		// quit ends the worker looper, so transfers still queued on transferHandler are not run.
		workerThread.quit();
		fileServer.shutdown();
		registrationServer.shutdown();
	}

	/**
	 * The binding interface - not used here
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Called when this service instance is first created
	 */
	@Override
	public void onCreate() {
		// The notification must exist before startForeground, which needs it to keep the service
		// in the foreground under id 2; later notify calls reuse id 2 to replace it.
		updateNotification();
		
		startForeground(2, notification);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// The Handler is built on the thread running onCreate, which is the main thread, so
		// handleMessage runs there. messageServer must exist before startServers calls its start.
		messageServer = new MessageServer(new Handler(this));

		workerThread = new HandlerThread("transferClient", Process.THREAD_PRIORITY_DEFAULT);
		workerThread.start();
		transferHandler = new FileSendHandler(this, workerThread.getLooper());
		
		fileServer = new SharedFileServer(this);
		fileServer.start();

		registrationServer = new RegistrationServer(getApplicationContext());
		registrationServer.start();

		// auto_wifi defaults to true, which lets startServers turn wi-fi on when it is off.
		startServers(prefs.getBoolean("auto_wifi", true));

		if (prefs.getBoolean("wifi_lock", false)) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BelneViaWifiLock");
			wifiLock.acquire();
		}
		
		running = true;
	}

	/**
	 * Called when this service is shut down
	 */
	@Override
	public void onDestroy() {
		stopForeground(true);
		stopServers();
		stopHotspot();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		running = false;
	}
	
	/**
	 * Called when a preference has been changed
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Creates the lock lazily when the preference is turned on, and the isHeld checks keep it
		// to a single acquire or release per change.
		if (key.equals("wifi_lock")) {
			if (sharedPreferences.getBoolean(key, false)) {
				if (wifiLock == null) {
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BelneViaWifiLock");
				}
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
				}
			} else if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 		if (intent != null) {
			// Transfers are queued to the worker thread as message 1 with the TransferRequest as
			// obj, which keeps them off the main thread.
			if ("com.zenrotro.belnevia.action.NEW_TRANSFER".equals(intent.getAction())) {
				TransferRequest request = intent.getParcelableExtra("com.zenrotro.belnevia.extra.REQUEST");
				if (request != null) {
					transferHandler.obtainMessage(1, request).sendToTarget();
				}
			} else if ("com.zenrotro.belnevia.action.HOTSPOT".equals(intent.getAction())) {
				Intent host = intent.getParcelableExtra("com.zenrotro.belnevia.extra.HOST");
				boolean stopOnError = intent.getBooleanExtra("com.zenrotro.belnevia.extra.STOP_ON_ERROR", false);
				boolean enableHotspot = intent.getBooleanExtra("com.zenrotro.belnevia.extra.HOTSPOT", false);
				if (enableHotspot) {
					String[] locationPermissions = new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION
					};
					// Without fine location permission, or with location turned off below, the
					// request is reported to the host, if any, with code 2. stopOnError decides
					// whether the whole service stops or keeps running.
					boolean canUseLocation = PermissionHelper.checkPermissions(this, locationPermissions, R.string.tap_to_fix);
					if (!canUseLocation) {
						if (host != null) {
							ActivityResults.ResultSender.sendResult(this, host, 2, null);
						}
						if (stopOnError) {
							stopSelf();
							// START_NOT_STICKY keeps the system from restarting a service that is
							// stopping itself here.
							return START_NOT_STICKY;
						}
						return START_STICKY;
					}
					if (!isLocationEnabled()) {
						if (host != null) {
							Bundle data = new Bundle();
							data.putString("%errmsg", getString(R.string.location_error));
							ActivityResults.ResultSender.sendResult(this, host, 2, data);
						}
						if (stopOnError) {
							stopSelf();
							return START_NOT_STICKY;
						}
						return START_STICKY;
					}
				}
				// A second enable while a hotspot callback exists reports success at once, even if
				// the earlier start has not finished.
				if (enableHotspot && hotspotCallback != null) {
					// already running, just report success
					if (host != null) {
						ActivityResults.ResultSender.sendResult(this, host, -1, null);
					}
				} else {
					if (enableHotspot) {
 						// The result for this path comes later, from onHotspotStarted or
 						// onHotspotFailed, or at once if startHotspot throws.
 						startHotspot(host);
					} else {
						stopHotspot();
						if (host != null) {
							ActivityResults.ResultSender.sendResult(this, host, -1, null);
						}
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onHotspotFailed(int reason, Intent host) {
		if (host != null) {
			Bundle data = new Bundle();
			String errorMessage;
			// Known reasons map to a message under %errmsg; any other reason still sends code 2,
			// but with an empty bundle.
			switch (reason) {
			case WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC:
				errorMessage = getString(R.string.generic_error);
				break;
			case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL:
				errorMessage = getString(R.string.no_channel);
				break;
			case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED:
				errorMessage = getString(R.string.tethering_diallowed);
				break;
			case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE:
				errorMessage = getString(R.string.incompatible_mode);
				break;
			default:
				errorMessage = null;
				break;
			}
			if (errorMessage != null) {
				data.putString("%errmsg", errorMessage);
			}
			ActivityResults.ResultSender.sendResult(this, host, 2, data);
		}
		// Clearing the callback allows a new start and returns the notification to the plain
		// running text.
		hotspotCallback = null;
		updateNotification();
		notificationManager.notify(2, notification);
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onHotspotStarted(WifiManager.LocalOnlyHotspotReservation reservation, Intent host) {
		if (host != null) {
			// On success the SSID and passphrase of the hotspot are returned as %atssid and
			// %atpassword with code -1; a reservation without a configuration is reported as a
			// failure.
			if (reservation.getWifiConfiguration() != null) {
				Bundle data = new Bundle();

				WifiConfiguration conf = reservation.getWifiConfiguration();

				data.putString("%atssid", conf.SSID);
				data.putString("%atpassword", conf.preSharedKey);
				ActivityResults.ResultSender.sendResult(this, host, -1, data);
			} else {
				ActivityResults.ResultSender.sendResult(this, host, 2, null);
			}
		}
		// hotspotCallback stays set here, so the rebuilt notification shows the hotspot text.
		updateNotification();
		notificationManager.notify(2, notification);
	}

	@Override
	public void onHotspotStopped() {
		// This is the same reset as after a failure, but no result is sent because no intent is
		// passed on stop.
		hotspotCallback = null;
		updateNotification();
		notificationManager.notify(2, notification);
	}

}
