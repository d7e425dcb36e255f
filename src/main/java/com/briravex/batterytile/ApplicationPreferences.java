/*
 * Wraps the app's default SharedPreferences. It holds the preference key names, loads their
 * defaults from string resources into static fields, and offers typed get, put, remove and
 * read-once accessors that each commit at once. initialize must run before any *_DEFAULT field is
 * read, because until then those non-final fields still hold false, 0 or null. It also stores the
 * device's ANDROID_ID and migrates older stored settings: it runs version-gated rewrites, then
 * writes the current schema version.
 */
package com.briravex.batterytile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPreferences {
	/**
	 * Schema version of the stored preferences. initialize compares it with the value stored under
	 * VERSION_KEY, and upgrade uses thresholds below it to pick the migration steps to run.
	 */
	private static final float VERSION_VALUE = 1.3f;

	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.batterytile";

	private static final String VERSION_KEY = "version";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String DEVICE_IDENTIFIER_KEY = "device-identifier";

	public static final String TEMPERATURE_UNIT_CELSIUS = "c";
	public static final String TEMPERATURE_UNIT_FAHRENHEIT = "f";
	public static final String TEMPERATURE_UNIT_KELVIN = "k";
	public static final String TEMPERATURE_UNIT_KEY = "temperature-unit";
	/**
	 * Non-final default fields like this one are filled from string resources by
	 * initializeConstants. Until initialize runs they read as null, false or 0.
	 */
	public static String TEMPERATURE_UNIT_DEFAULT;
	public static final String BATTERY_LOW_PERCENT_KEY = "battery-low-percent";
	public static int BATTERY_LOW_PERCENT_DEFAULT;
	public static final String BATTERY_CHARGED_PERCENT_KEY = "battery-charged-percent";
	public static int BATTERY_CHARGED_PERCENT_DEFAULT;
	public static final String DELAY_BEFORE_NOTIFY_BATTERY_CHARGED_BY_PERCENT_KEY = "delay-before-notify-battery-charged-by-percent";
	public static long DELAY_BEFORE_NOTIFY_BATTERY_CHARGED_BY_PERCENT_DEFAULT;
	public static final String INTERVAL_BEFORE_REMIND_BATTERY_FULL_CHARGED_KEY = "interval-before-remind-battery-full-charged";
	public static long INTERVAL_BEFORE_REMIND_BATTERY_FULL_CHARGED_DEFAULT;
	public static final String DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_DEVICE_UNPLUGGED_KEY = "delay-before-notify-battery-discharging-after-device-unplugged";
	public static long DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_DEVICE_UNPLUGGED_DEFAULT;
	public static final String DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_BATTERY_FULL_CHARGED_KEY = "delay-before-notify-battery-discharging-after-battery-full-charged";
	public static long DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_BATTERY_FULL_CHARGED_DEFAULT;
	public static final String RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_KEY = "reset-battery-info-notification-when-stop-charging";
	public static boolean RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_DEFAULT;
	public static final String ENABLE_BATTERY_NOTIFICATIONS_KEY = "enable-battery-notifications";
	public static boolean ENABLE_BATTERY_NOTIFICATIONS_DEFAULT;
	public static final String SHOW_BATTERY_PERCENT_LABEL_KEY = "show-battery-percent";
	public static boolean SHOW_BATTERY_PERCENT_LABEL_DEFAULT;
	public static final String SHOW_BATTERY_STATUS_LABEL_KEY = "show-battery-status";
	public static boolean SHOW_BATTERY_STATUS_LABEL_DEFAULT;
	public static final String SHOW_BATTERY_TEMPERATURE_LABEL_KEY = "show-battery-temperature";
	public static boolean SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT;
	public static final String SHOW_BATTERY_VOLTAGE_LABEL_KEY = "show-battery-voltage";
	public static boolean SHOW_BATTERY_VOLTAGE_LABEL_DEFAULT;
	public static final String SHOW_BATTERY_HEALTH_LABEL_KEY = "show-battery-health";
	public static boolean SHOW_BATTERY_HEALTH_LABEL_DEFAULT;
	public static final String SHOW_CPU_DEEP_SLEEP_PERCENT_LABEL_KEY = "show-cpu-deep-sleep-percent";
	public static boolean SHOW_CPU_DEEP_SLEEP_PERCENT_LABEL_DEFAULT;
	public static final String USE_TEXT_VALUES_KEY = "text-values";
	public static boolean USE_TEXT_VALUES_DEFAULT;
	public static final String USE_ANDROID_12_STYLE_KEY = "use-android-12-style";
	public static boolean USE_ANDROID_12_STYLE_DEFAULT;
	/**
	 * These three strings are the values stored under BATTERY_STATS_ALTERNATIVE_KEY; the 1.2
	 * migration writes either the first or the third.
	 */
	public static final String GOOGLE_WELLBEING = "google-wellbeing-app";
	public static final String BATTERY_MONITOR_BY_RYO_SOFTWARE = "battery-monitor-app";
	public static final String SYSTEM_BATTERY_STATS_DIALOG = "system-battery-stats-dialog";
	public static final String BATTERY_STATS_ALTERNATIVE_KEY = "battery-stats-alternative";
	public static String BATTERY_STATS_ALTERNATIVE_DEFAULT;

	/**
	 * Applies each migration step whose threshold is above the stored version, putting all changes
	 * into one shared editor. It returns that editor uncommitted, so initialize can add the new
	 * version and commit everything once. The checks add up: a stored 1.0 runs all three steps, a
	 * stored 1.2 only the last. It returns null only when version is 1.3 or more, since the last
	 * step opens an editor for anything below that.
	 */
	private static SharedPreferences.Editor upgrade(Context context, SharedPreferences preferences, float version) {
	    SharedPreferences.Editor editor = null;
        // Splits the single old label choice into separate show-* booleans, using literal keys
        // equal to the SHOW_*_LABEL_KEY and TEMPERATURE_UNIT_KEY values. For example,
        // "temperature-f" sets temperature to true, sets status, voltage and health to false, and
        // sets temperature-unit to "f". show-battery-percent is left untouched.
        if (version < 1.1f) {
            String value = preferences.getString("icon-text-value", null);
            if (value != null) {
                editor = preferences.edit();
                editor.putBoolean("show-battery-status", value.equals("status"));
                editor.putBoolean("show-battery-temperature", value.equals("temperature-c") || value.equals("temperature-f"));
                if (value.equals("temperature-c")) editor.putString("temperature-unit", "c");
                if (value.equals("temperature-f")) editor.putString("temperature-unit", "f");
                editor.putBoolean("show-battery-voltage", value.equals("voltage"));
                editor.putBoolean("show-battery-health", value.equals("health"));
                editor.remove("icon-text-value");
            }
        }
        // Turns the old boolean into the stats-alternative choice: true becomes GOOGLE_WELLBEING
        // and false becomes SYSTEM_BATTERY_STATS_DIALOG. Nothing is written if the old key was
        // never stored.
        if (version < 1.2f) {
            if (preferences.contains("open-wellbeing-on-tile-click")) {
                if (editor == null) editor = preferences.edit();
                editor.putString("battery-stats-alternative", preferences.getBoolean("open-wellbeing-on-tile-click", false) ? GOOGLE_WELLBEING : SYSTEM_BATTERY_STATS_DIALOG);
                editor.remove("open-wellbeing-on-tile-click");
            }
        }
        // Runs for any version below 1.3 without checking whether the key exists, so the editor is
        // non-null from here on for such versions. Removing an absent key has no effect.
        if (version < 1.3f) {
            if (editor == null) editor = preferences.edit();
            editor.remove("do-not-show-android-version-advertisement-dialog");
        }
	    return editor;
    }

	/**
	 * Boolean.parseBoolean yields false for any text other than "true" (ignoring case).
	 * Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric resource
	 * text, which would stop initialize.
	 */
	private static void initializeConstants(Context context) {
		USE_ANDROID_12_STYLE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_android_12_style_default));
		USE_TEXT_VALUES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_text_values_default));
		SHOW_BATTERY_PERCENT_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_percent_default));
		SHOW_BATTERY_STATUS_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_status_default));
		SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_temperature_default));
		TEMPERATURE_UNIT_DEFAULT = context.getString(R.string.temperature_unit_default);
		SHOW_BATTERY_VOLTAGE_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_voltage_default));
		SHOW_BATTERY_HEALTH_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_health_default));
		SHOW_CPU_DEEP_SLEEP_PERCENT_LABEL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_cpu_deep_sleep_percent_default));
        BATTERY_STATS_ALTERNATIVE_DEFAULT = context.getString(R.string.battery_stats_alternative_default);
		ENABLE_BATTERY_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_battery_notifications_default));
    	BATTERY_LOW_PERCENT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_low_percent_default));
    	BATTERY_CHARGED_PERCENT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_percent_default));
    	DELAY_BEFORE_NOTIFY_BATTERY_CHARGED_BY_PERCENT_DEFAULT = Long.parseLong(context.getString(R.string.delay_before_notify_battery_charged_by_percent_default));
    	INTERVAL_BEFORE_REMIND_BATTERY_FULL_CHARGED_DEFAULT = Long.parseLong(context.getString(R.string.interval_before_remind_battery_full_charged_default));
    	DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_DEVICE_UNPLUGGED_DEFAULT = Long.parseLong(context.getString(R.string.delay_before_notify_battery_discharging_after_device_unplugged));
    	DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_BATTERY_FULL_CHARGED_DEFAULT = Long.parseLong(context.getString(R.string.delay_before_notify_battery_discharging_after_battery_full_charged));
    	RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_DEFAULT = Boolean.parseBoolean(context.getString(R.string.reset_battery_info_notification_when_stop_charging_default));
	}

	/**
	 * Call this at startup before reading any default. Defaults load first, then the device
	 * identifier is rewritten in its own commit on every call, and only then does the version
	 * check run.
	 */
	public static void initialize(Context context) {
		SharedPreferences preferences = getPreferences(context);
		initializeConstants(context);
		putString(context, DEVICE_IDENTIFIER_KEY, getDeviceIdentifier(context));
        // A missing version reads as 0f, so a fresh install counts as older than every threshold
        // and goes through upgrade. A stored version above VERSION_VALUE skips upgrade and is
        // simply overwritten.
        if (preferences.getFloat(VERSION_KEY, 0f) != VERSION_VALUE) {
	        SharedPreferences.Editor editor = (preferences.getFloat(VERSION_KEY, 0f) < VERSION_VALUE) ? upgrade(context, preferences, preferences.getFloat(VERSION_KEY, 0f)) : null;
            // Covers the case where upgrade was not called, so the version is still written.
            if (editor == null) editor = preferences.edit();
            editor.putFloat(VERSION_KEY, VERSION_VALUE);
            // commit writes synchronously, so the migrated values and the new version are saved
            // together before initialize returns.
            editor.commit();
        }
	}

	/**
	 * Every accessor below fetches this again instead of caching it. Each put or remove opens its
	 * own editor and commits at once, so consecutive puts are separate writes.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

    /**
     * Returns the stored value, or defaultValue when the key is absent, then deletes the key so
     * the next call sees the default. The integer, long, string, string-set and float variants
     * below follow the same shape.
     */
    public static boolean getOneTimeBoolean(Context context, String key, boolean defaultValue) {
        boolean value = getBoolean(context, key, defaultValue);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInteger(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

    public static int getOneTimeInteger(Context context, String key, int defaultValue) {
        int value = getInteger(context, key, defaultValue);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }

	public static void putInteger(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return getPreferences(context).getLong(key, defaultValue);
	}

    public static long getOneTimeLong(Context context, String key, long defaultValue) {
        long value = getLong(context, key, defaultValue);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }

	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

    /**
     * Read-once string value, removed after reading.
     */
    public static String getOneTimeString(Context context, String key, String defaultValue) {
        String value = getString(context, key, defaultValue);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }
	
	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static Set<String> getStrings(Context context, String key, Set<String> defValues) {
		return getPreferences(context).getStringSet(key, defValues);
	}

    public static Set<String> getOneTimeStrings(Context context, String key, Set<String> defValues) {
        Set<String> values = getStrings(context, key, defValues);
        getPreferences(context).edit().remove(key).commit();
        return values;
    }

	public static void putStrings(Context context, String key, Set<String> values) {
		getPreferences(context).edit().putStringSet(key, values).commit();
	}
	
	/**
	 * Copies the list into a HashSet, so duplicates collapse and order is lost: ["b","a","b"] is
	 * stored as {"a","b"} in no set order.
	 */
	public static void putStrings(Context context, String key, List<String> values) {
		putStrings(context, key, new HashSet<String>(values));
	}

    public static float getFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    public static float getOneTimeFloat(Context context, String key, float defaultValue) {
        float value = getFloat(context, key, defaultValue);
        getPreferences(context).edit().remove(key).commit();
        return value;
    }

    public static void putFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).commit();
    }

    /**
     * True whenever the key holds any stored value, of any type.
     */
    public static boolean hasKey(Context context, String key) {
		return getPreferences(context).contains(key);	
	}
	
	public static void removeKey(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
	
	/**
	 * Reads the platform's ANDROID_ID secure setting; initialize stores it under
	 * DEVICE_IDENTIFIER_KEY.
	 */
	public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

    /**
     * Falls back to VERSION_VALUE when no version is stored, so before the first initialize this
     * returns "1.3".
     */
    public static String getPreferencesVersion(Context context) { return Float.toString(getPreferences(context).getFloat(VERSION_KEY, VERSION_VALUE)); }
}
