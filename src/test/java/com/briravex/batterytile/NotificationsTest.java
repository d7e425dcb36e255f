package com.briravex.batterytile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.briravex.batterytile.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs NotificationsService through battery broadcasts, screen events, alarms and clock advances.
 * It checks the foreground notification (id 1001) and the latest event notification (id 1011),
 * which each event replaces. Each test starts the service charging at 45% on AC with notification
 * permission granted, and destroys it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING, DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING, AC = BatteryManager.BATTERY_PLUGGED_AC;
	private ServiceController<NotificationsService> iService;

	@Before
	public void start() {
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Sending the sticky broadcast first lets the service find the 45% charging state as soon
		// as it starts, which the first test's title checks.
		send(battery(CHARGING, 45, AC));
		iService = Robolectric.buildService(NotificationsService.class).create().startCommand(0, 1);
		idle();
	}

	@After
	public void stop() {
		iService.destroy();
	}

	private static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Event notifications share one id, so this reads the latest event.
	 */
	private static Notification event() { return notification(1011); }

	private static String text(Notification notification, String key) { return notification.extras.getCharSequence(key).toString(); }

	@Test
	public void serviceRunsInTheForegroundAndNotifiesEachBatteryEvent() {
		assertEquals(1001, shadowOf(iService.get()).getLastForegroundNotificationId());
		assertEquals("Charging (45%)", text(notification(1001), Notification.EXTRA_TITLE));
		assertEquals(Main.BATTERY_CHARGING_NOTIFICATION_CHANNEL, event().getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(event().getChannelId()).getImportance());
		assertEquals("Charging with an AC charger", text(event(), Notification.EXTRA_TEXT));
		// Unplugging posts the unplugged event at once; only after about a minute, 61 seconds
		// here, does the discharging event replace it.
		send(battery(DISCHARGING, 44, 0));
		assertEquals(Main.DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL, event().getChannelId());
		assertEquals("Unplugged from the AC charger", text(event(), Notification.EXTRA_TEXT));
		assertEquals("Discharging (44%)", text(notification(1001), Notification.EXTRA_TITLE));
		advance(61000);
		assertEquals(Main.BATTERY_DISCHARGING_NOTIFICATION_CHANNEL, event().getChannelId());
		send(battery(DISCHARGING, 15, 0));
		assertEquals(Main.BATTERY_LOW_NOTIFICATION_CHANNEL, event().getChannelId());
		assertEquals("Battery low", text(event(), Notification.EXTRA_TITLE));
	}

	@Test
	public void fullChargeIsNotifiedAfterItsDelayAndReminded() {
		// At 90%, the default charged percent, the event stays on the charging channel for at
		// least 30 seconds and becomes the full charge event by 61 seconds.
		send(battery(CHARGING, 90, BatteryManager.BATTERY_PLUGGED_USB));
		assertEquals(Main.BATTERY_CHARGING_NOTIFICATION_CHANNEL, event().getChannelId());
		assertEquals(R.drawable.ic_stat_battery_vertical_charging_90, event().getSmallIcon().getResId());
		advance(30000);
		assertEquals(Main.BATTERY_CHARGING_NOTIFICATION_CHANNEL, event().getChannelId());
		advance(31000);
		assertEquals(Main.BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL, event().getChannelId());
		assertEquals("Charged to your level with a USB charger: unplug it", text(event(), Notification.EXTRA_TEXT));
		// Reminder timing: 20 minutes later the event is still the old one, at least 20 minutes
		// old; after 11 more, 31 in all, it was posted again within the last 2 minutes.
		advance(20 * 60000);
		assertTrue(System.currentTimeMillis() - event().when >= 20 * 60000);
		advance(11 * 60000);
		assertTrue(System.currentTimeMillis() - event().when < 2 * 60000);
		// A full status at 100% switches to the fully charged text, and the wireless charger is
		// named in both the full and the removal text.
		send(battery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_WIRELESS));
		assertEquals("Fully charged with a wireless charger: remove the device", text(event(), Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_battery_vertical_charging_100, event().getSmallIcon().getResId());
		send(battery(DISCHARGING, 100, 0));
		assertEquals("Removed from the wireless charger", text(event(), Notification.EXTRA_TEXT));
	}

	@Test
	public void systemLowBatteryMovesTheThreshold() {
		send(battery(DISCHARGING, 20, 0));
		advance(61000);
		// The system's low battery broadcast at 20% moves the stored low threshold to 20 and posts
		// the low event.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle();
		assertEquals(20, ApplicationPreferences.getInteger(app(), "battery-low-percent", 0));
		assertEquals(Main.BATTERY_LOW_NOTIFICATION_CHANNEL, event().getChannelId());
	}

	@Test
	public void serviceNotificationCountsTimeAndBatteryUntilReset() throws Exception {
		send(battery(CHARGING, 50, AC));
		// Three minutes charging from the 45% start to 51% give Earned 6%, with the screen on and
		// the device active all that time.
		advance(3 * 60000);
		send(battery(CHARGING, 51, AC));
		String body = text(notification(1001), Notification.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Screen on: 3 minutes (100%)\nActive: 3 minutes (100%)\nEarned 6%\n\nSince "));
		assertTrue(body, body.matches("(?s).*\nSince (\\w{3} \\d{1,2}, )?\\d{1,2}:\\d{2}\\W[AP]M \\(3 minutes, at 45%\\)"));
		Notification.Action[] actions = notification(1001).actions;
		assertEquals("Reset now", actions[0].title.toString());
		assertEquals("CPU info", actions[1].title.toString());
		assertEquals(CpuInfoActivity.class.getName(), shadowOf(actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// After two minutes with the screen off, the screen was on 3 of 5 active minutes, 60%, and
		// 52% gives Earned 7%.
		advance(2 * 60000);
		send(battery(CHARGING, 52, AC));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		body = text(notification(1001), Notification.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Screen on: 3 minutes (60%)\nActive: 5 minutes (100%)\nEarned 7%\n"));
		// The first action resets the counts, after which the body shows the waiting text.
		actions[0].actionIntent.send();
		idle();
		assertEquals("Battery data will appear soon", text(notification(1001), Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationTapOpensTheBatteryUsageScreen() throws Exception {
		event().contentIntent.send();
		Intent tap = shadowOf(app()).getNextStartedActivity();
		assertEquals(BatterySettingsLauncherActivity.class.getName(), tap.getComponent().getClassName());
		BatterySettingsLauncherActivity launcher = Robolectric.buildActivity(BatterySettingsLauncherActivity.class, tap).create().get();
		// Creating the launcher starts the power usage summary screen and finishes the launcher.
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app()).getNextStartedActivity().getAction());
		assertTrue(launcher.isFinishing());
	}

	/** The alarm that starts the service, taken off the alarms. */
	private static ShadowAlarmManager.ScheduledAlarm serviceStart() {
		// Only an elapsed-realtime alarm that starts a foreground service counts; it is cancelled
		// once found, so a later call sees only an alarm scheduled after this one.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if ((alarm.getType() == AlarmManager.ELAPSED_REALTIME) && shadowOf(alarm.operation).isForegroundService()) {
				((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
				assertEquals(NotificationsService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void serviceRestartsAfterBootUpdateAndTaskRemoval() {
		long now = SystemClock.elapsedRealtime();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// idle() runs due work without moving the clock, so now still holds: boot schedules the
		// start 30 seconds ahead, a package update 5 seconds ahead, as does task removal.
		assertEquals(now + 30000, serviceStart().getTriggerAtMs());
		app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		assertEquals(now + 5000, serviceStart().getTriggerAtMs());
		iService.get().onTaskRemoved(new Intent());
		assertEquals(now + 5000, serviceStart().getTriggerAtMs());
		// With battery notifications turned off, boot schedules no start.
		ApplicationPreferences.putBoolean(app(), "enable-battery-notifications", false);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(serviceStart());
	}
}
