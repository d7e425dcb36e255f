/*
 * Turns battery readings (status, charge level, temperature, voltage, health) into short localized
 * labels, either from raw values or from a battery broadcast Intent read through
 * BatteryIntentBroadcastReceiver. getBatteryLabel walks the requested BatteryLabel order and calls
 * the matching formatter for each entry. It can wrap each result in a format resource, skips any
 * entry whose formatter returns null, and joins the rest with a separator. The other helpers start
 * activities from a plain Context or a TileService, and open the battery usage screen chosen in
 * ApplicationPreferences, falling back to the system power usage summary.
 */
package com.briravex.batterytile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.service.quicksettings.TileService;

import com.briravex.utilities.BatteryIntentBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Common {
	static public final String BATTERY_MONITOR_PACKAGE_NAME = "com.briravex.batterymonitor";

	private static final String WELLBEING_PACKAGE_NAME = "com.google.android.apps.wellbeing";
	private static final String WELLBEING_MAIN_ACTIVITY = "com.google.android.apps.wellbeing.appdetails.AppInfoSettingsActivity";

	private static final int START_BATTERY_INFO_ACTIVITY_PENDING_INTENT_ID = 10001;

	/**
	 * Not charging shares the discharging label; any other status code gives null, so
	 * getBatteryLabel leaves the status out.
	 */
	static public String getBatteryStatusLabel(Context context, int status) {
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) return context.getString(R.string.battery_status_charging_short);
		else if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING) || (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) return context.getString(R.string.battery_status_discharging_short);
		else if (status == BatteryManager.BATTERY_STATUS_FULL) return context.getString(R.string.battery_status_full_short);
		return null;
	}

	static public String getBatteryStatusLabel(Context context, Intent intent) { return getBatteryStatusLabel(context, BatteryIntentBroadcastReceiver.getBatteryStatus(intent)); }

	/**
	 * A negative level means no reading and yields null instead of a percentage.
	 */
	static public String getBatteryPercentLabel(Context context, int level) { return (level >= 0)?context.getString(R.string.percent_int, level):null; }

	static public String getBatteryPercentLabel(Context context, Intent intent) { return getBatteryPercentLabel(context, BatteryIntentBroadcastReceiver.getBatteryChargeLevel(intent)); }

	/**
	 * Inputs above 100 are taken as scaled by 100, so 3150 becomes 31.5. The integer format is
	 * used only when no scaling happened and the converted value is whole. For example, 25 in
	 * Celsius prints as 25 and in Fahrenheit as 77, while in Kelvin it becomes 298.15 and uses the
	 * float format. For 3150 the raw and scaled values differ, so 31.5 is printed with the float
	 * format.
	 */
	static public String getBatteryTemperatureLabel(Context context, float temperature) {
		// Only "k" and "f" select Kelvin and Fahrenheit; any other stored value falls back to
		// Celsius.
		String unit = ApplicationPreferences.getString(context, "temperature-unit", ApplicationPreferences.TEMPERATURE_UNIT_DEFAULT);
		String temperatureUnit = context.getString(
			"k".equals(unit)?R.string.kelvin:"f".equals(unit)?R.string.fahrenheit:R.string.celsius);
		float temperatureValue = temperature;
		if (temperatureValue > 100) temperatureValue /= 100f;
		// The null check runs after scaling and before unit conversion, so any input below zero
		// gives no label.
		if (temperatureValue < 0) return null;
		if ("f".equals(unit)) {
	        temperature = temperature * 9 / 5 + 32;
            temperatureValue = temperatureValue * 9 / 5 + 32;
		} else if ("k".equals(unit)) {
	        temperature = (float)(temperature + 273.15);
            temperatureValue = (float)(temperatureValue + 273.15);
		}
		if ((temperature == temperatureValue) && ((int)temperature == temperature))
			return context.getString(R.string.temperature_i, (int)temperature, temperatureUnit);
		else return context.getString(R.string.temperature_f, temperatureValue, temperatureUnit);
	}

	static public String getBatteryTemperatureLabel(Context context, Intent intent) { return getBatteryTemperatureLabel(context, BatteryIntentBroadcastReceiver.getBatteryTemperature(intent)); }

	/**
	 * Values above 1000 are treated as millivolts and truncated to an int, so 4200 gives the
	 * millivolt string. Values from 0 to 1000, such as 4.2, use the volt format, and negative
	 * values give null.
	 */
	static public String getBatteryVoltageLabel(Context context, float voltage) {
		if (voltage > 1000) return context.getString(R.string.voltage_mv, (int)voltage);
		if (voltage >= 0) return context.getString(R.string.voltage_v, voltage);
		return null;
	}

	static public String getBatteryVoltageLabel(Context context, Intent intent) { return getBatteryVoltageLabel(context, BatteryIntentBroadcastReceiver.getBatteryVoltage(intent)); }

	/**
	 * Only cold, dead, good, over voltage and overheat have labels; every other health code
	 * returns null.
	 */
	static public String getBatteryHealthLabel(Context context, int health) {
		if (health == BatteryManager.BATTERY_HEALTH_COLD) return context.getString(R.string.battery_health_cold_short);
		else if (health == BatteryManager.BATTERY_HEALTH_DEAD) return context.getString(R.string.battery_health_dead_short);
		else if (health == BatteryManager.BATTERY_HEALTH_GOOD) return context.getString(R.string.battery_health_good_short);
		else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) return context.getString(R.string.battery_health_over_voltage_short);
		else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) return context.getString(R.string.battery_health_overheat_short);
		return null;
	}

	static public String getBatteryHealthLabel(Context context, Intent intent) { return getBatteryHealthLabel(context, BatteryIntentBroadcastReceiver.getBatteryHealth(intent)); }

	static public String getCpuDeepSleepPercentLabel(Context context) {
		// uptimeMillis stops during deep sleep while elapsedRealtime keeps counting, so the ratio
		// is the percentage of time awake. For example, 30 minutes of uptime out of 120 elapsed
		// gives 25, and the label shows 75. Integer truncation can move the result by one point.
		int upTimePercent = (int)(SystemClock.uptimeMillis() * 100 / SystemClock.elapsedRealtime());
		return context.getString(R.string.percent_int, 100 - upTimePercent);
	}

	/**
	 * labelResources maps keys to format string resource ids that receive the plain label as their
	 * argument. A key is either a BatteryLabel constant or, for status and health, a string such
	 * as "STATUS_LABEL-2". A null map means no wrapping.
	 */
	public static String getBatteryLabel(Context context, BatteryLabel[] labelTypes, Map<Object, Integer> labelResources, String labelsSeparator,
			int status, int level, float temperature, float voltage, int health) {
		List<String> labels = new ArrayList<String>();
		for (BatteryLabel current : labelTypes) {
			if (current == BatteryLabel.LEVEL_LABEL) {
				String label = getBatteryPercentLabel(context, level);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
			if (current == BatteryLabel.STATUS_LABEL) {
				// The per-value key combines the enum name and the raw status number. It is
				// checked before the generic enum key, so one status can get its own wording.
				String statusKey = String.format("%s-%s", current, status);
				String label = getBatteryStatusLabel(context, status);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(statusKey)) label = context.getString(labelResources.get(statusKey), label);
					else if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
			if (current == BatteryLabel.TEMPERATURE_LABEL) {
				String label = getBatteryTemperatureLabel(context, temperature);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
			if (current == BatteryLabel.VOLTAGE_LABEL) {
				String label = getBatteryVoltageLabel(context, voltage);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
			if (current == BatteryLabel.HEALTH_LABEL) {
				// Same lookup order as for status: the "HEALTH_LABEL-<health>" key wins over the
				// plain HEALTH_LABEL key.
				String healthKey = String.format("%s-%s", current, health);
				String label = getBatteryHealthLabel(context, health);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(healthKey)) label = context.getString(labelResources.get(healthKey), label);
					else if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
			if (current == BatteryLabel.CPU_DEEP_SLEEP_LABEL) {
				String label = getCpuDeepSleepPercentLabel(context);
				if (label != null) {
					if ((labelResources != null) && labelResources.containsKey(current)) label = context.getString(labelResources.get(current), label);
					labels.add(label);
				}
			}
		}
		// When labelTypes is empty or every formatter returned null, the unknown-status string is
		// returned instead of an empty label.
		return (labels.isEmpty())?context.getString(R.string.battery_status_unknown_short):StringUtilities.join(labels, labelsSeparator);
	}

	/**
	 * Applies no wrapping resources and joins with the tile-icon separator.
	 */
	static public String getBatteryLabel(Context context, BatteryLabel[] labelTypes, int status, int level, float temperature, float voltage, int health) {
		return getBatteryLabel(context, labelTypes, null, context.getString(R.string.labels_separator_for_tile_icon), status, level, temperature, voltage, health);
	}

	/**
	 * Activities started from a non-activity context need FLAG_ACTIVITY_NEW_TASK. setFlags
	 * replaces any flags the caller already put on the intent. Any exception is logged and
	 * reported as false, so callers can try a fallback.
	 */
	static public boolean startActivityOnNewTask(Context context, Intent intent) {
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context instanceof TileService) {
				// On API 34 and later, TileService takes a PendingIntent here. The fixed request
				// code with FLAG_UPDATE_CURRENT means a later call updates the same PendingIntent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ((TileService)context).startActivityAndCollapse(PendingIntent.getActivity(context, START_BATTERY_INFO_ACTIVITY_PENDING_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				else ((TileService)context).startActivityAndCollapse(intent);
			} else context.startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtilities.show(Common.class, e);
			return false;
		}
	}

	/**
	 * A stored choice whose app is not installed is downgraded to the system dialog. failed stays
	 * true for the system dialog or any unrecognized value, so the power usage summary opens in
	 * those cases too.
	 */
	static public void openBatteryUsageActivity(Context context) {
		boolean failed = true;
		String batteryStatsAlternative = ApplicationPreferences.getString(context, "battery-stats-alternative", ApplicationPreferences.BATTERY_STATS_ALTERNATIVE_DEFAULT);
		if ("battery-monitor-app".equals(batteryStatsAlternative) && !isBatteryMonitorInstalled(context))
			batteryStatsAlternative = "system-battery-stats-dialog";
		else if ("google-wellbeing-app".equals(batteryStatsAlternative) && !isWellbeingAppInstalled(context))
			batteryStatsAlternative = "system-battery-stats-dialog";
		if ("battery-monitor-app".equals(batteryStatsAlternative)) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(BATTERY_MONITOR_PACKAGE_NAME);
			failed = (intent == null) || !startActivityOnNewTask(context, intent);
		} else if ("google-wellbeing-app".equals(batteryStatsAlternative)) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(WELLBEING_PACKAGE_NAME);
			// Without a launch intent, the intent targets the Wellbeing app-info activity directly
			// by class name.
			if (launchIntent == null) launchIntent = new Intent().setClassName(WELLBEING_PACKAGE_NAME, WELLBEING_MAIN_ACTIVITY);
			failed = (launchIntent == null) || !startActivityOnNewTask(context, launchIntent);
		}
		// Also reached when launching the chosen app fails; the result of this last attempt is not
		// checked.
		if (failed) startActivityOnNewTask(context, new Intent().setAction(Intent.ACTION_POWER_USAGE_SUMMARY));
	}

	static public boolean isWellbeingAppInstalled(Context context) {
		return PackageManagerUtilities.isPackageInstalled(context, WELLBEING_PACKAGE_NAME);
	}

	static public boolean isBatteryMonitorInstalled(Context context) {
		return PackageManagerUtilities.isPackageInstalled(context, BATTERY_MONITOR_PACKAGE_NAME);
	}

	/**
	 * Converts an elapsedRealtime timestamp to wall-clock time. For example, with elapsed 5000 and
	 * elapsedRealtime now 8000, the result is currentTimeMillis minus 3000.
	 */
	static public long convertSystemElapsedTimeToCurrentTime(long elapsedTime) {
		return (elapsedTime - SystemClock.elapsedRealtime()) + System.currentTimeMillis();
	}

	/**
	 * Clamps value to [min, max]; if min exceeds max, the result is always min.
	 */
	static public float getValueInsideLimits(float value, float min, float max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * The order of constants in the array passed to getBatteryLabel sets the label order. Each
	 * constant's name forms the per-value keys for status and health.
	 */
	public enum BatteryLabel {

		LEVEL_LABEL,
		STATUS_LABEL,
		TEMPERATURE_LABEL,
		VOLTAGE_LABEL,
		HEALTH_LABEL,
		CPU_DEEP_SLEEP_LABEL;

	}

}
