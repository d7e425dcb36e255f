/*
 * Tests the quick-settings tile service by reading back the label, subtitle, icon and state it
 * draws into its Tile. Before each test, the battery is set to 45% and charging on AC, and a
 * MainService is created, bound and set listening into iTile. Tests then change preferences or
 * send new battery broadcasts and read getQsTile() again. Listening must be on for a broadcast to
 * change the tile, as drawsNothingOnceListeningStops shows.
 */
package com.briravex.batterytile;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.statusbar.IStatusBarService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.briravex.batterytile.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
	private ServiceController<MainService> iTile;

	@Before
	public void listen() {
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, BatteryManager.BATTERY_PLUGGED_AC));
		iTile = Robolectric.buildService(MainService.class, tileBinding()).create();
		iTile.bind();
		// Without listening, a broadcast leaves the tile as it was.
		iTile.get().onStartListening();
	}

	/**
	 * Reads the Tile afresh on each call, so each assertion sees the latest drawing.
	 */
	private Tile tile() { return iTile.get().getQsTile(); }

	private static void set(String key, boolean value) { ApplicationPreferences.putBoolean(app(), key, value); }

	private int icon() { return tile().getIcon().getResId(); }

	@Test
	public void showsTheBatteryAndRedrawsOnEachBroadcast() {
		assertEquals("45% · Charging", tile().getLabel());
		// 45% while charging draws the charging_40 icon, and the tile is active while charging.
		assertEquals(R.drawable.battery_icon_charging_40, icon());
		assertEquals(Tile.STATE_ACTIVE, tile().getState());
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100, 0));
		assertEquals("100% · Discharging", tile().getLabel());
		assertEquals(R.drawable.battery_icon_100, icon());
		// Discharging makes the tile inactive.
		assertEquals(Tile.STATE_INACTIVE, tile().getState());
	}

	@Test
	public void labelJoinsEveryChosenPart() {
		// The label follows these preferences without a new broadcast.
		for (String key : new String[] { "show-battery-temperature", "show-battery-voltage", "show-battery-health" }) set(key, true);
		// The parts come in a fixed order (percent, status, temperature, voltage, health), joined
		// with " · ".
		assertEquals("45% · Charging · 31.5 °C · 4200 mV · Good", tile().getLabel());
		ApplicationPreferences.putString(app(), "temperature-unit", "f");
		// 31.5 × 9/5 + 32 = 88.7 °F.
		assertEquals("45% · Charging · 88.7 °F · 4200 mV · Good", tile().getLabel());
		ApplicationPreferences.putString(app(), "temperature-unit", "k");
		assertEquals("45% · Charging · 304.6 K · 4200 mV · Good", tile().getLabel());
		send(battery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_USB, 30, 4, BatteryManager.BATTERY_HEALTH_OVERHEAT));
		// With a voltage of 4 the label shows "4.0 V" instead of millivolts.
		assertEquals("100% · Full · 303.1 K · 4.0 V · Overheat", tile().getLabel());
		for (String key : new String[] { "show-battery-percent", "show-battery-status", "show-battery-temperature", "show-battery-voltage", "show-battery-health" }) set(key, false);
		// With every part turned off, the label falls back to "Unknown".
		assertEquals("Unknown", tile().getLabel());
		set("show-cpu-deep-sleep-percent", true);
		// The deep-sleep share has no fixed value here, so only its form is checked.
		assertTrue(tile().getLabel().toString().matches("\\d+%"));
	}

	@Test
	public void iconFollowsStatusPlugAndLevel() {
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 100, BatteryManager.BATTERY_PLUGGED_WIRELESS));
		assertEquals(R.drawable.battery_icon_charging_wireless_100, icon());
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 9, BatteryManager.BATTERY_PLUGGED_WIRELESS));
		// At level 9 the wireless charging icon is the _10 one.
		assertEquals(R.drawable.battery_icon_charging_wireless_10, icon());
		send(battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 45, 0));
		assertEquals(R.drawable.battery_icon_unknown, icon());
		// A broadcast with only a status and no level draws the alert icon, and the label keeps
		// just the status.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(R.drawable.battery_icon_alert, icon());
		assertEquals("Discharging", tile().getLabel());
	}

	@Test
	public void textModeShowsTheNumberIconAndDropsThePercent() {
		set("text-values", true);
		// Text mode draws a number icon for the level (45) and drops the percent from the label.
		assertEquals(R.drawable.battery_number_45, icon());
		assertEquals("Charging", tile().getLabel());
	}

	@Test
	public void android12StyleMovesTheRestToTheSubtitle() {
		set("show-battery-temperature", true);
		set("use-android-12-style", true);
		// In Android 12 style the label keeps only the status, and the other parts move to the
		// subtitle.
		assertEquals("Charging", tile().getLabel());
		assertEquals("45% · 31.5 °C", tile().getSubtitle());
		set("use-android-12-style", false);
		// Turning the style off clears the subtitle to null.
		assertNull(tile().getSubtitle());
	}

	@Test
	public void drawsNothingOnceListeningStops() {
		// After stopListening, neither this preference change nor the broadcast below alters the
		// tile.
		iTile.get().onStopListening();
		set("show-battery-status", false);
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 0));
		assertEquals("45% · Charging", tile().getLabel());
	}

	@Test
	public void tapOpensTheChosenBatteryUsageScreen() {
		// By default a tap opens the system battery usage screen.
		iTile.get().onClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app()).getNextStartedActivity().getAction());
		// The Wellbeing choice still opens the system screen until its package is installed; after
		// that the tap opens Wellbeing's app details activity.
		ApplicationPreferences.putString(app(), "battery-stats-alternative", "google-wellbeing-app");
		iTile.get().onClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app()).getNextStartedActivity().getAction());
		PackageInfo wellbeing = new PackageInfo();
		wellbeing.packageName = "com.google.android.apps.wellbeing";
		shadowOf(app().getPackageManager()).installPackage(wellbeing);
		iTile.get().onClick();
		assertEquals("com.google.android.apps.wellbeing.appdetails.AppInfoSettingsActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addingTheTileAsksToListen() {
		List<Object> requests = new ArrayList<>();
		// Swaps the StatusBarManager's binder for a proxy that records the first argument of
		// requestTileServiceListeningState and answers every call with null.
		ReflectionHelpers.setField(iTile.get().getSystemService(StatusBarManager.class), "mService", Proxy.newProxyInstance(IStatusBarService.class.getClassLoader(), new Class<?>[] { IStatusBarService.class }, (proxy, method, args) -> {
			if (method.getName().equals("requestTileServiceListeningState")) requests.add(args[0]);
			return null;
		}));
		iTile.get().onTileAdded();
		// onTileAdded asks once for listening, naming this tile service's component.
		assertEquals(Collections.singletonList(new ComponentName(app(), MainService.class)), requests);
	}
}
