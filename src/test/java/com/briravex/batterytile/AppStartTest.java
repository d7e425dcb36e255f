/*
 * Checks what app start does to stored settings. A fresh start records the settings version and
 * creates the notification channel group and channels. A restart over settings without the version
 * key migrates old keys into their current form. Settings that carry the key are left untouched.
 * Restarts go through restartOn, which plays a start on older settings by calling Main's onCreate
 * again.
 */
package com.briravex.batterytile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static com.briravex.batterytile.Host.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private static SharedPreferences preferences() { return ApplicationPreferences.getPreferences(app()); }

	/** The process starts again on settings stored by an older version. */
	private static void restartOn(SharedPreferences.Editor oldSettings) {
		// Removing "version" is what makes onCreate treat the stored settings as old; commit
		// writes synchronously, so the migration already sees the edited values.
		oldSettings.remove("version").commit();
		Main.getInstance().onCreate();
	}

	@Test
	public void startStoresTheVersionAndCreatesTheChannels() {
		assertEquals("1.3", ApplicationPreferences.getPreferencesVersion(app()));
		assertTrue(preferences().contains("version"));
		assertEquals("c", ApplicationPreferences.TEMPERATURE_UNIT_DEFAULT);
		assertEquals(90, ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannelGroup(Main.BATTERY_NOTIFICATIONS_GROUP));
		Set<String> channels = new HashSet<>();
		manager.getNotificationChannels().forEach(channel -> channels.add(channel.getId()));
		// The set comparison requires exactly these six channels, no more, in any order.
		assertEquals(new HashSet<>(java.util.Arrays.asList(Main.BATTERY_NOTIFICATIONS_SERVICE, Main.BATTERY_CHARGING_NOTIFICATION_CHANNEL, Main.BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL,
				Main.DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL, Main.BATTERY_DISCHARGING_NOTIFICATION_CHANNEL, Main.BATTERY_LOW_NOTIFICATION_CHANNEL)), channels);
	}

	@Test
	public void oldIconTextValueBecomesSeparateFlags() {
		// "temperature-f" is expected to split into the temperature flag plus unit "f", with the
		// status and voltage flags off even though status was stored true.
		restartOn(preferences().edit().putString("icon-text-value", "temperature-f").putBoolean("show-battery-status", true));
		assertTrue(preferences().getBoolean("show-battery-temperature", false));
		assertEquals("f", preferences().getString("temperature-unit", null));
		assertFalse(preferences().getBoolean("show-battery-status", true));
		assertFalse(preferences().getBoolean("show-battery-voltage", true));
		assertFalse(preferences().contains("icon-text-value"));
		// The version is stored as the float 1.3, while getPreferencesVersion reports it as the
		// text "1.3".
		assertEquals(1.3f, preferences().getFloat("version", 0), 0);
	}

	@Test
	public void oldWellbeingFlagBecomesTheBatteryStatsChoice() {
		restartOn(preferences().edit().putBoolean("open-wellbeing-on-tile-click", true).putBoolean("do-not-show-android-version-advertisement-dialog", true));
		assertEquals("google-wellbeing-app", preferences().getString("battery-stats-alternative", null));
		assertFalse(preferences().contains("open-wellbeing-on-tile-click"));
		assertFalse(preferences().contains("do-not-show-android-version-advertisement-dialog"));
		// A false flag maps to the system dialog instead, so both values of the old flag are
		// covered.
		restartOn(preferences().edit().putBoolean("open-wellbeing-on-tile-click", false));
		assertEquals("system-battery-stats-dialog", preferences().getString("battery-stats-alternative", null));
	}

	@Test
	public void currentSettingsAreLeftAlone() {
		preferences().edit().putBoolean("do-not-show-android-version-advertisement-dialog", true).putString("icon-text-value", "voltage").commit();
		// With the version key present, onCreate does not migrate, so even keys a migration would
		// remove remain.
		Main.getInstance().onCreate();
		assertTrue(preferences().contains("do-not-show-android-version-advertisement-dialog"));
		assertTrue(preferences().contains("icon-text-value"));
	}
}
