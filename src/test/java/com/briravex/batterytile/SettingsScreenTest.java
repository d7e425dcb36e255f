/*
 * Drives the settings screen under Robolectric and checks what each interaction leaves behind:
 * stored preferences, the preview text, which views are enabled or visible, and which activities
 * and services get started. Before each test the battery is set to 45% and charging on AC, and
 * async tasks run inline. A test then opens MainActivity either plainly, so the start-up prompts
 * appear, or through openPastThePrompts. iController keeps the last opened activity so that
 * resume() can cycle it and bring up the next prompt.
 */
package com.briravex.batterytile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import static com.briravex.batterytile.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Each test can write into this build.prop file through its path; the vendor advisory test
	 * rewrites it between openings.
	 */
	@Rule
	public final PhoneFile iBuildProp = new PhoneFile("build.prop");
	/**
	 * Replaced by every open(); resume() and the start-up prompt test act on whichever activity
	 * was opened last.
	 */
	private ActivityController<MainActivity> iController;

	@Before
	public void setUp() {
		// Runs async tasks on the calling thread, so their results are stored before the next
		// assertion reads them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This state is why the previews read "45% · Charging" and show 31.5 °C as 304.6 K.
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, BatteryManager.BATTERY_PLUGGED_AC));
	}

	private MainActivity open() {
		// setup() runs create, start and resume, so any start-up prompt is already showing when
		// this returns.
		iController = Robolectric.buildActivity(MainActivity.class).setup();
		return iController.get();
	}

	/**
	 * Grants the notification permission, allows exact alarms, exempts the app from battery
	 * optimisation and sets the advertisement opt-out, so the opened screen comes up with none of
	 * the start-up prompts in these tests.
	 */
	private MainActivity openPastThePrompts() {
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
		ApplicationPreferences.putBoolean(app(), "do-not-show-android-version-advertisement-dialog", true);
		return open();
	}

	private static <T extends View> T view(MainActivity activity, int id) { return activity.findViewById(id); }

	/**
	 * style is the id of a preview container; both containers have a battery_label child, so the
	 * label is looked up inside the chosen one.
	 */
	private static String preview(MainActivity activity, int style) { return ((TextView) view(activity, style).findViewById(R.id.battery_label)).getText().toString(); }

	/**
	 * Reads the latest AlertDialog shown anywhere, so a test sees a new prompt only if one was
	 * actually shown since the last.
	 */
	private static String dialogText() { return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.description)).getText().toString(); }

	/**
	 * Cycling pause and resume re-runs the resume path, which offers at most one start-up prompt;
	 * idle() then runs the work it queued.
	 */
	private void resume() {
		iController.pause().resume();
		idle();
	}

	@Test
	public void screenShowsTheVersionAndAPreviewLikeTheTile() {
		MainActivity activity = openPastThePrompts();
		assertEquals("Version 182", ((TextView) view(activity, R.id.app_version)).getText().toString());
		assertEquals(View.VISIBLE, view(activity, R.id.battery_icon_old_style).getVisibility());
		assertEquals(View.GONE, view(activity, R.id.battery_icon_android_12_style).getVisibility());
		assertEquals("45% · Charging", preview(activity, R.id.battery_icon_old_style));
		assertNotNull(((ImageView) view(activity, R.id.battery_icon_old_style).findViewById(R.id.battery_icon)).getDrawable());
		view(activity, R.id.show_battery_temperature).performClick();
		assertTrue(ApplicationPreferences.getBoolean(activity, "show-battery-temperature", false));
		// The unit spinner only becomes enabled once the temperature is shown.
		assertTrue(view(activity, R.id.temperature_unit).isEnabled());
		((Spinner) view(activity, R.id.temperature_unit)).setSelection(2);
		// setSelection delivers its item-selected callback through the main looper, so the stored
		// unit is only "k" after idling.
		idle();
		assertEquals("k", ApplicationPreferences.getString(activity, "temperature-unit", null));
		// 31.5 °C + 273.15 = 304.65, shown with one decimal as 304.6 K.
		assertEquals("45% · Charging · 304.6 K", preview(activity, R.id.battery_icon_old_style));
		view(activity, R.id.use_android_12_style).performClick();
		// In Android 12 style the status checkbox is disabled, and the status moves to its own
		// first line of the preview.
		assertFalse(view(activity, R.id.show_battery_status).isEnabled());
		assertEquals(View.VISIBLE, view(activity, R.id.battery_icon_android_12_style).getVisibility());
		assertEquals("Charging\n45% · 304.6 K", preview(activity, R.id.battery_icon_android_12_style));
	}

	@Test
	public void eachControlStoresItsSetting() {
		MainActivity activity = openPastThePrompts();
		// boxes and keys are parallel arrays; index i pairs a checkbox with the preference it
		// writes.
		int[] boxes = { R.id.show_battery_percent, R.id.show_battery_status, R.id.show_battery_voltage, R.id.show_battery_health, R.id.show_cpu_deep_sleep_percent, R.id.reset_battery_info_notification_when_stop_charging };
		String[] keys = { "show-battery-percent", "show-battery-status", "show-battery-voltage", "show-battery-health", "show-cpu-deep-sleep-percent", "reset-battery-info-notification-when-stop-charging" };
		for (int i = 0; i < boxes.length; i++) {
			boolean checked = ((CheckBox) view(activity, boxes[i])).isChecked();
			view(activity, boxes[i]).performClick();
			// The fallback is the old checked state, so if the click stored nothing the read
			// returns that state and the assertion fails.
			assertEquals(keys[i], ! checked, ApplicationPreferences.getBoolean(activity, keys[i], checked));
		}
		// By this point the loop has turned percent and status off and voltage, health and deep
		// sleep on. The deep-sleep percentage at the end has no fixed value here, so it is
		// stripped before comparing.
		assertEquals("4200 mV · Good", preview(activity, R.id.battery_icon_old_style).replaceAll(" · \\d+%$", ""));
		view(activity, R.id.show_tile_icon_as_text).performClick();
		// Text mode disables the percent checkbox, matching the tile dropping the percent from its
		// label in that mode.
		assertFalse(view(activity, R.id.show_battery_percent).isEnabled());
		((SeekBar) view(activity, R.id.battery_low_percent_seekbar)).setProgress(20);
		((SeekBar) view(activity, R.id.battery_charged_percent_seekbar)).setProgress(10);
		// The low bar stores its progress unchanged (20 → 20). The charged bar counts up from 75,
		// so progress 10 is stored and shown as 85%.
		assertEquals(20, ApplicationPreferences.getInteger(activity, "battery-low-percent", 0));
		assertEquals(85, ApplicationPreferences.getInteger(activity, "battery-charged-percent", 0));
		assertEquals("85%", ((TextView) view(activity, R.id.battery_charged_percent_value)).getText().toString());
	}

	@Test
	public void thresholdsAreClamped() {
		// Both values are outside their ranges: 40 is above the low cap of 25, and 60 is below the
		// charged floor of 75.
		ApplicationPreferences.putInteger(app(), "battery-low-percent", 40);
		ApplicationPreferences.putInteger(app(), "battery-charged-percent", 60);
		MainActivity activity = openPastThePrompts();
		assertEquals("25%", ((TextView) view(activity, R.id.battery_low_percent_value)).getText().toString());
		assertEquals("75%", ((TextView) view(activity, R.id.battery_charged_percent_value)).getText().toString());
		// Opening the screen writes the clamped values back, not just the displayed ones.
		assertEquals(25, ApplicationPreferences.getInteger(activity, "battery-low-percent", 0));
		assertEquals(75, ApplicationPreferences.getInteger(activity, "battery-charged-percent", 0));
	}

	@Test
	public void missingBatteryMonitorOffersTheStoreAndKeepsTheChoice() {
		MainActivity activity = openPastThePrompts();
		// The Wellbeing choice starts disabled in this environment.
		assertFalse(view(activity, R.id.google_digital_wellbeing).isEnabled());
		// The monitor app is absent, so choosing it brings up a dialog, and the stored choice
		// stays on the system stats dialog.
		view(activity, R.id.briravex_battery_monitor).performClick();
		assertEquals(activity.getString(R.string.battery_monitor_isnt_installed), dialogText());
		assertTrue(((CompoundButton) view(activity, R.id.system_battery_stats_dialog)).isChecked());
		assertEquals("system-battery-stats-dialog", ApplicationPreferences.getString(activity, "battery-stats-alternative", null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the monitor's store listing through a market: URI.
		assertEquals("market://details?id=com.briravex.batterymonitor", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void notificationsToggleAsksForThePermissionThenStartsAndStopsTheService() {
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Marks the permission as already requested so open() skips the start-up request; since
		// the permission is still not granted, turning notifications on must ask for it.
		ApplicationPreferences.putBoolean(app(), "post-notifications-permission-requested", true);
		ApplicationPreferences.putBoolean(app(), "enable-battery-notifications", false);
		MainActivity activity = open();
		// Drops services started during open(), so getNextStartedService later sees only the one
		// the toggle starts.
		shadowOf(app()).clearStartedServices();
		view(activity, R.id.show_battery_info_notification).performClick();
		// The checkbox stays unchecked and the threshold bars stay disabled until the permission
		// answer, which arrives under request code 103.
		assertFalse(((CheckBox) view(activity, R.id.show_battery_info_notification)).isChecked());
		assertFalse(view(activity, R.id.battery_low_percent_seekbar).isEnabled());
		assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Delivering the grant under code 103 completes the toggle: the preference is stored, the
		// bars are enabled and NotificationsService is started.
		activity.onRequestPermissionsResult(103, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(ApplicationPreferences.getBoolean(activity, "enable-battery-notifications", false));
		assertTrue(view(activity, R.id.battery_low_percent_seekbar).isEnabled());
		assertEquals(NotificationsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Lists NotificationsService as running so that the second click has a running service to
		// stop.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, NotificationsService.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		view(activity, R.id.show_battery_info_notification).performClick();
		assertFalse(ApplicationPreferences.getBoolean(activity, "enable-battery-notifications", true));
		assertFalse(view(activity, R.id.battery_low_percent_seekbar).isEnabled());
		assertEquals(NotificationsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void startUpPromptsComeOnePerResume() {
		MainActivity activity = open();
		// The first start-up prompt is the notification permission request, with code 101.
		assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(ApplicationPreferences.getBoolean(activity, "post-notifications-permission-requested", false));
		// After the grant, the exact-alarm dialog shows at once, but the service is not started
		// yet.
		assertEquals(activity.getString(R.string.requires_schedule_exact_alarms_permission), dialogText());
		assertNull(shadowOf(app()).peekNextStartedService());
		// Only one prompt comes per resume: the next resume shows the Android 12 advertisement and
		// starts the service.
		resume();
		assertEquals(activity.getString(R.string.other_os_version_advertisement_on_android_12), dialogText());
		assertEquals(NotificationsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// With the activity destroyed and the permission now denied, a fresh open still does not
		// ask again, because the stored requested flag is already set.
		iController.pause().stop().destroy();
		shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertNull(shadowOf(open()).getLastRequestedPermission());
	}

	@Test
	public void advisoryFollowsTheVendorAndCanBeSilenced() throws IOException {
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		MainActivity activity = open();
		// With no vendor markers in build.prop, the generic advertisement is shown.
		assertEquals(activity.getString(R.string.other_os_version_advertisement), dialogText());
		Files.write(iBuildProp.path, "ro.miui.ui.version.name=V14\n".getBytes());
		// Each open() builds a new activity, and the advisory it shows follows what build.prop
		// contains at that moment.
		open();
		assertEquals(activity.getString(R.string.miui_advertisement), dialogText());
		Files.write(iBuildProp.path, "ro.product.brand=OnePlus\n".getBytes());
		open();
		assertEquals(activity.getString(R.string.oneplus_advertisement), dialogText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		// Cancelling with the checkbox ticked stores the opt-out that later openings respect.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ApplicationPreferences.getBoolean(activity, "do-not-show-android-version-advertisement-dialog", false));
		open();
		// The latest dialog is still the OnePlus one, so the fresh screen showed no advisory.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void previewClickOpensBatteryUsageAndLongClickHighPowerApps() {
		MainActivity activity = openPastThePrompts();
		// A click on the preview opens the system battery usage screen; a long click opens the
		// settings list of high-power apps.
		view(activity, R.id.battery_icon_old_style).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
		view(activity, R.id.battery_icon_old_style).performLongClick();
		assertEquals("com.android.settings.Settings$HighPowerApplicationsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreAppsOpensTheStoreAndDonateStaysUntilPaid() {
		MainActivity activity = openPastThePrompts();
		view(activity, R.id.more_apps).performClick();
		assertEquals(ApplicationPreferences.PLAY_STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
		view(activity, R.id.donate).performClick();
		// Clicking donate alone records no payment and leaves the button visible.
		assertFalse(Main.getInstance().hasPayedFor());
		assertEquals(View.VISIBLE, view(activity, R.id.donate).getVisibility());
		// Takes the purchase observer by reflection and feeds it a completed purchase of the pro
		// product; the screen opened afterwards hides donate.
		InAppPurchaseObserver observer = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
		observer.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, null), Collections.singletonList(
				new Purchase("order", Collections.singletonList("com.briravex.batterytile.pro"), Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), "token", false)));
		assertEquals(View.GONE, view(open(), R.id.donate).getVisibility());
	}
}
