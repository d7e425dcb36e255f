/*
 * Application subclass that sets up process-wide services when the app starts: preferences,
 * logging, the alarm receiver, the in-app purchase observer and the notification channels. It
 * keeps a static reference to itself for global access and passes the pro-version queries and
 * purchases on to InAppPurchaseObserver. Those public methods and getInstance depend on onCreate
 * having run first.
 */
package com.briravex.batterytile;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;

import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

public class Main extends Application {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Internal constants

	private static final boolean FORCE_DEBUG_MODE = false;
	/**
	 * Passed to LogUtilities.initialize to decide whether logs are also written to a file.
	 */
	private static final boolean LOG_TO_FILE = false;
	/**
	 * Request identifier handed to EnhancedAlarmsReceiver.initialize for its pending intents.
	 */
	private static final int ALARMS_PENDING_INTENT_ID = 101;
	private static final String LOG_TAG = "BatteryTile";

	// Notification channel and group identifiers

	public static final String BATTERY_NOTIFICATIONS_GROUP = "battery-notifications-group",
						BATTERY_NOTIFICATIONS_SERVICE = "battery-notifications-service",
						BATTERY_CHARGING_NOTIFICATION_CHANNEL = "battery-charging-notification-channel",
						BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL = "battery-full-charged-notification-channel",
						DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL = "device-unplugged-notification-channel",
						BATTERY_DISCHARGING_NOTIFICATION_CHANNEL = "battery-discharging-notification-channel",
						BATTERY_LOW_NOTIFICATION_CHANNEL = "battery-low-notification-channel";

	// Private static variables

	private static Main iInstance;

	// Internal variables

	private Bitmap iAppIcon = null;
	/**
	 * Created in onCreate; the purchase methods below dereference it and assume onCreate has run.
	 */
	private InAppPurchaseObserver iInAppPurchaseObserver;

	// Methods to override

	public void onCreate () {
		super.onCreate();
		// Set first so that getInstance works for anything started during the rest of
		// initialization.
		iInstance = this;
		ApplicationPreferences.initialize(this);
		// All messages are logged when the debug_version string parses as true or FORCE_DEBUG_MODE
		// is set; otherwise only errors are logged. Logging is configured before the observer is
		// built because its constructor already logs.
		LogUtilities.initialize(this, isDebugRelease(this) ? LogUtilities.DEBUG_ALL : (Main.FORCE_DEBUG_MODE ? LogUtilities.DEBUG_ALL : LogUtilities.DEBUG_ERRORS), Main.LOG_TO_FILE);
		LogUtilities.setTag(Main.LOG_TAG);
		EnhancedAlarmsReceiver.initialize(this, Main.ALARMS_PENDING_INTENT_ID, true);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		createNotificationChannels();
	}

	/**
	 * Channels need API 26 (O), and a channel is created only if its id is absent, so existing
	 * channels are left untouched. Group lookup and assignment need API 28 (P), and the bubble
	 * setting needs API 29 (Q).
	 */
	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (notificationManager.getNotificationChannelGroup(BATTERY_NOTIFICATIONS_GROUP) == null)) notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(BATTERY_NOTIFICATIONS_GROUP, getString(R.string.battery_notifications_group)));
			NotificationChannel channel;
			if (notificationManager.getNotificationChannel(BATTERY_NOTIFICATIONS_SERVICE) == null) {
				// The service channel uses minimum importance and, like the others, no sound
				// (setSound(null, ...)); it also has no vibration, lights or badge, and does not
				// bypass Do Not Disturb.
				channel = new NotificationChannel(BATTERY_NOTIFICATIONS_SERVICE, getString(R.string.battery_notifications_service), NotificationManager.IMPORTANCE_MIN);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(false);
				channel.enableLights(false);
				channel.setShowBadge(false);
				channel.setBypassDnd(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
			if (notificationManager.getNotificationChannel(BATTERY_CHARGING_NOTIFICATION_CHANNEL) == null) {
				// The event channels share default importance, vibration, lights, badges and Do
				// Not Disturb bypass. They differ only in bubbles: charging and discharging
				// disallow them, while full-charged, unplugged and low allow them.
				channel = new NotificationChannel(BATTERY_CHARGING_NOTIFICATION_CHANNEL, getString(R.string.battery_charging_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(true);
				channel.enableLights(true);
				channel.setShowBadge(true);
				channel.setBypassDnd(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
			if (notificationManager.getNotificationChannel(BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL) == null) {
				channel = new NotificationChannel(BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL, getString(R.string.battery_full_charged_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(true);
				channel.enableLights(true);
				channel.setShowBadge(true);
				channel.setBypassDnd(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
			if (notificationManager.getNotificationChannel(DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL) == null) {
				channel = new NotificationChannel(DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL, getString(R.string.device_unplugged_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(true);
				channel.enableLights(true);
				channel.setShowBadge(true);
				channel.setBypassDnd(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
			if (notificationManager.getNotificationChannel(BATTERY_DISCHARGING_NOTIFICATION_CHANNEL) == null) {
				channel = new NotificationChannel(BATTERY_DISCHARGING_NOTIFICATION_CHANNEL, getString(R.string.battery_discharging_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(true);
				channel.enableLights(true);
				channel.setShowBadge(true);
				channel.setBypassDnd(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
			if (notificationManager.getNotificationChannel(BATTERY_LOW_NOTIFICATION_CHANNEL) == null) {
				channel = new NotificationChannel(BATTERY_LOW_NOTIFICATION_CHANNEL, getString(R.string.battery_low_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				channel.enableVibration(true);
				channel.enableLights(true);
				channel.setShowBadge(true);
				channel.setBypassDnd(true);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) channel.setGroup(BATTERY_NOTIFICATIONS_GROUP);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	// Public methods

	public boolean hasPayedFor() { return iInAppPurchaseObserver.hasPayedFor(); }
	/**
	 * This reports only whether billing is available, not whether the version is already paid.
	 */
	public boolean canBuyProVersion() { return iInAppPurchaseObserver.isBillingSupported(); }
	/**
	 * The observer's boolean result, which is false when billing is unsupported, is discarded
	 * here.
	 */
	public void buyProVersion(Activity activity) { iInAppPurchaseObserver.buyProVersion(activity); }

	public Bitmap getAppIcon() {
		// The icon is decoded on first use and cached for the life of the application.
		if (iAppIcon == null) iAppIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		return iAppIcon;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other resource value
	 * means a non-debug build.
	 */
	public static boolean isDebugRelease(Context context) { return Boolean.parseBoolean(context.getString(R.string.debug_version)); }
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Main getInstance() { return iInstance; }
	
}
