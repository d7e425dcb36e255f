/*
 * Drives a Quick Settings tile that shows the battery state. onStartListening captures the tile
 * and enables an inner receiver, and onStopListening clears the tile and disables it. The receiver
 * rebuilds the label, subtitle, icon and state whenever a battery broadcast or a preference change
 * arrives. The static helpers turn a battery intent plus the app preferences into that icon and
 * those labels. The tile reference is shared between the listening callbacks and the receiver, and
 * updates happen under iSynchronizationObject only while it is non-null.
 */
package com.briravex.batterytile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.briravex.batterytile.Common.BatteryLabel;
import com.briravex.utilities.BatteryIntentBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class MainService extends TileService {
	private static final int BATTERY_ALERT = R.drawable.battery_icon_alert;
	private static final int BATTERY_UNKNOWN = R.drawable.battery_icon_unknown;
	/**
	 * Eleven plain icons in steps of ten; getBatteryIcon scales the 0..100 level onto these
	 * indices rather than using the level directly.
	 */
	private static final int[] BATTERY_DISCHARGING_ICONS = new int[] {
			R.drawable.battery_icon_0, R.drawable.battery_icon_10,
			R.drawable.battery_icon_20, R.drawable.battery_icon_30,
			R.drawable.battery_icon_40, R.drawable.battery_icon_50,
			R.drawable.battery_icon_60, R.drawable.battery_icon_70,
			R.drawable.battery_icon_80, R.drawable.battery_icon_90,
			R.drawable.battery_icon_100
	};
	private static final int[] BATTERY_CHARGING_ICONS = new int[] {
			R.drawable.battery_icon_charging_0, R.drawable.battery_icon_charging_10,
			R.drawable.battery_icon_charging_20, R.drawable.battery_icon_charging_30,
			R.drawable.battery_icon_charging_40, R.drawable.battery_icon_charging_50,
			R.drawable.battery_icon_charging_60, R.drawable.battery_icon_charging_70,
			R.drawable.battery_icon_charging_80, R.drawable.battery_icon_charging_90,
			R.drawable.battery_icon_charging_100
	};
	/**
	 * Only ten entries with no zero step, so the same scaling lands on different images: level 55
	 * maps to index 5, which is the 60 image here but the 50 image in the other arrays.
	 */
	private static final int[] BATTERY_CHARGING_WIRELESS_ICONS = new int[] {
			R.drawable.battery_icon_charging_wireless_10, R.drawable.battery_icon_charging_wireless_20,
			R.drawable.battery_icon_charging_wireless_30, R.drawable.battery_icon_charging_wireless_40,
			R.drawable.battery_icon_charging_wireless_50, R.drawable.battery_icon_charging_wireless_60,
			R.drawable.battery_icon_charging_wireless_70, R.drawable.battery_icon_charging_wireless_80,
			R.drawable.battery_icon_charging_wireless_90, R.drawable.battery_icon_charging_wireless_100
	};
	/**
	 * One image per percent (101 entries), indexed directly by the raw level when the text-values
	 * preference is on.
	 */
	private static final int[] BATTERY_NUMBERS = new int[] {
			R.drawable.battery_number_0, R.drawable.battery_number_1, R.drawable.battery_number_2,
			R.drawable.battery_number_3, R.drawable.battery_number_4, R.drawable.battery_number_5,
			R.drawable.battery_number_6, R.drawable.battery_number_7, R.drawable.battery_number_8,
			R.drawable.battery_number_9, R.drawable.battery_number_10, R.drawable.battery_number_11,
			R.drawable.battery_number_12, R.drawable.battery_number_13, R.drawable.battery_number_14,
			R.drawable.battery_number_15, R.drawable.battery_number_16, R.drawable.battery_number_17,
			R.drawable.battery_number_18, R.drawable.battery_number_19, R.drawable.battery_number_20,
			R.drawable.battery_number_21, R.drawable.battery_number_22, R.drawable.battery_number_23,
			R.drawable.battery_number_24, R.drawable.battery_number_25, R.drawable.battery_number_26,
			R.drawable.battery_number_27, R.drawable.battery_number_28, R.drawable.battery_number_29,
			R.drawable.battery_number_30, R.drawable.battery_number_31, R.drawable.battery_number_32,
			R.drawable.battery_number_33, R.drawable.battery_number_34, R.drawable.battery_number_35,
			R.drawable.battery_number_36, R.drawable.battery_number_37, R.drawable.battery_number_38,
			R.drawable.battery_number_39, R.drawable.battery_number_40, R.drawable.battery_number_41,
			R.drawable.battery_number_42, R.drawable.battery_number_43, R.drawable.battery_number_44,
			R.drawable.battery_number_45, R.drawable.battery_number_46, R.drawable.battery_number_47,
			R.drawable.battery_number_48, R.drawable.battery_number_49, R.drawable.battery_number_50,
			R.drawable.battery_number_51, R.drawable.battery_number_52, R.drawable.battery_number_53,
			R.drawable.battery_number_54, R.drawable.battery_number_55, R.drawable.battery_number_56,
			R.drawable.battery_number_57, R.drawable.battery_number_58, R.drawable.battery_number_59,
			R.drawable.battery_number_60, R.drawable.battery_number_61, R.drawable.battery_number_62,
			R.drawable.battery_number_63, R.drawable.battery_number_64, R.drawable.battery_number_65,
			R.drawable.battery_number_66, R.drawable.battery_number_67, R.drawable.battery_number_68,
			R.drawable.battery_number_69, R.drawable.battery_number_70, R.drawable.battery_number_71,
			R.drawable.battery_number_72, R.drawable.battery_number_73, R.drawable.battery_number_74,
			R.drawable.battery_number_75, R.drawable.battery_number_76, R.drawable.battery_number_77,
			R.drawable.battery_number_78, R.drawable.battery_number_79, R.drawable.battery_number_80,
			R.drawable.battery_number_81, R.drawable.battery_number_82, R.drawable.battery_number_83,
			R.drawable.battery_number_84, R.drawable.battery_number_85, R.drawable.battery_number_86,
			R.drawable.battery_number_87, R.drawable.battery_number_88, R.drawable.battery_number_89,
			R.drawable.battery_number_90, R.drawable.battery_number_91, R.drawable.battery_number_92,
			R.drawable.battery_number_93, R.drawable.battery_number_94, R.drawable.battery_number_95,
			R.drawable.battery_number_96, R.drawable.battery_number_97, R.drawable.battery_number_98,
			R.drawable.battery_number_99, R.drawable.battery_number_100
		};
	
	/**
	 * Monitor held by onBatteryChanged while it reads and updates iTile, so one tile update
	 * finishes before the next starts.
	 */
	private Object iSynchronizationObject = new Object();
	private MainServiceBroadcastReceiver iReceiver;
	/**
	 * Non-null only between onStartListening and onStopListening; while it is null, battery and
	 * preference events change nothing on screen.
	 */
	private Tile iTile = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance; it is switched on and off repeatedly as the tile
		// starts and stops listening.
		iReceiver = new MainServiceBroadcastReceiver(this);
		LogUtilities.show(this, "Tile Service Created");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		iReceiver.disable();
		LogUtilities.show(this, "Tile Service Destroy");
	}

	protected Intent getAutoStartIntent() {
		return null;
	}
	
	@Override
	public void onTileAdded() {
		super.onTileAdded();
		// Asks the system to start listening on this tile right after it is added, so it gets
		// battery data without waiting for the panel to be opened.
		TileService.requestListeningState(this, new ComponentName(this.getPackageName(), MainService.class.getName()));
		LogUtilities.show(this, "Tile Added");
	}
	
	@Override
	public void onTileRemoved() {
		LogUtilities.show(this, "Tile Removed");
		super.onTileRemoved();
	}
	
	@Override
	public void onStartListening() {
		super.onStartListening();
		// The tile object is fetched on each start because the receiver may only update it while
		// listening.
		iTile = getQsTile();
		// Registers the preference listener and the battery receiver, whose callbacks lead to
		// onBatteryChanged and the first paint of the tile.
		iReceiver.enable();
		LogUtilities.show(this, "Tile Start Listening");
	}
	
	@Override
	public void onStopListening() {
		LogUtilities.show(this, "Tile Stop Listening");
		// Cleared before the receiver is disabled, so an event arriving in between sees null and
		// skips the update.
		iTile = null;
		iReceiver.disable();
		super.onStopListening();
	}
	
	@Override
	public void onClick() {
		LogUtilities.show(this, "On tile clicked");
		Common.openBatteryUsageActivity(this);
	}
	
	/**
	 * Both battery broadcasts and preference changes funnel into onBatteryChanged, which is the
	 * only place the tile is written.
	 */
	private class MainServiceBroadcastReceiver extends BatteryIntentBroadcastReceiver implements OnSharedPreferenceChangeListener {
		
		public MainServiceBroadcastReceiver(Context cContext) { super(cContext); }
		
		/**
		 * Only logs the action; the base class decides whether this is a battery change and calls
		 * onBatteryChanged.
		 */
		public synchronized void onReceive(Context cContext, Intent cIntent) {
			LogUtilities.show(this, String.format("Received event '%s'", cIntent.getAction()));
			super.onReceive(cContext, cIntent);
		}
		
		@Override
		protected void onBatteryChanged(Intent cCurrentIntent, Intent cPreviousIntent) {
			synchronized (iSynchronizationObject) {
				if (iTile != null) {
					boolean cBatteryIsCharging = isBatteryCharging(cCurrentIntent);
					// Title text chosen by getBatteryLabel, which already accounts for the Android
					// 12 style and OS version.
					String cLabel = getBatteryLabel(getBaseContext(), cCurrentIntent);
					
					LogUtilities.show(this, String.format(
							"Updating Tile with following params: [charging=%s, level=%d%%, label=\"%s\"]",
							cBatteryIsCharging ? "true" : "false", getBatteryChargeLevel(cCurrentIntent), cLabel));
					
					iTile.setLabel(cLabel);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						// Stays null when the Android 12 style is off, which clears any subtitle
						// left from an earlier update with the style on.
						String cSubLabel = null;
						if (ApplicationPreferences.getBoolean(getBaseContext(), "use-android-12-style", ApplicationPreferences.USE_ANDROID_12_STYLE_DEFAULT)) {
							// With the style on, the title holds the status text and the
							// configured labels move to the subtitle.
							iTile.setLabel(Common.getBatteryStatusLabel(getBaseContext(), cCurrentIntent));
							cSubLabel = getBatterySubLabel(getBaseContext(), cCurrentIntent);
						}
						iTile.setSubtitle(cSubLabel);
					}
					iTile.setIcon(getBatteryIcon(getBaseContext(), cCurrentIntent));
					// The tile is shown active only while the battery reports charging; every
					// other status, including full, shows inactive.
					iTile.setState(cBatteryIsCharging ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
					// Nothing set above is displayed until this call pushes the changes to the
					// system.
					iTile.updateTile();
				}
			}
		}
		
		public void onSharedPreferenceChanged(SharedPreferences cPreferences, String cKey) {
			LogUtilities.show(this, "Received 'onSharedPreferencesChanged' event");
			// Repaints from the last stored battery intents, so a preference change shows at once
			// instead of waiting for the next battery broadcast.
			onBatteryChanged(getCurrentBatteryIntent(), getPreviousBatteryIntent());
		}

		public synchronized void enable() {
			// The preference listener is registered first, so preference edits are also tracked
			// for as long as the receiver is enabled.
			ApplicationPreferences.getPreferences(getBaseContext()).registerOnSharedPreferenceChangeListener(this);
			super.enable();
		}
		
		public synchronized void disable() {
			ApplicationPreferences.getPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
			super.disable();
		}
	}
	
	/**
	 * Unknown status gives the unknown icon, and a negative level gives the alert icon; otherwise
	 * the level is mapped into one of the image arrays and clamped.
	 */
	public static Icon getBatteryIcon(Context cContext, Intent cIntent) {
		int cIcon;
		int cLevel;
		int cStatus = BatteryIntentBroadcastReceiver.getBatteryStatus(cIntent);
		if (cStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
			cIcon = BATTERY_UNKNOWN;
		} else if ((cLevel = BatteryIntentBroadcastReceiver.getBatteryChargeLevel(cIntent)) < 0) {
			cIcon = BATTERY_ALERT;
		} else {
			int[] cGraphicsArray = BATTERY_NUMBERS;
			// With text values on, the number array is used and the raw level indexes it with no
			// scaling.
			if (! ApplicationPreferences.getBoolean(cContext, "text-values", ApplicationPreferences.USE_TEXT_VALUES_DEFAULT)) {
				cGraphicsArray = BATTERY_DISCHARGING_ICONS;
				if (cStatus == BatteryManager.BATTERY_STATUS_CHARGING)
					cGraphicsArray = (cIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1) == BatteryManager.BATTERY_PLUGGED_WIRELESS) ? BATTERY_CHARGING_WIRELESS_ICONS : BATTERY_CHARGING_ICONS;
				// Divides by 101/length rather than 100/length so that level 100 stays in range:
				// with 11 icons the step is about 9.18, giving 55 to index 5 and 100 to index 10.
				cLevel = (int) (cLevel / (((float) 100 + 1) / cGraphicsArray.length));
			}
			// The clamp keeps any level above 100 on the last image.
			cIcon = cGraphicsArray[Math.max(0, Math.min(cGraphicsArray.length - 1, cLevel))];
		}
		return Icon.createWithResource(cContext, cIcon);
	}
    
    /**
     * Joins the enabled extra labels, in a fixed order, with the tile separator string, using
     * values read from the battery intent.
     */
    public static String getConfiguredBatteryLabel(Context cContext, Intent cIntent) {
		List<BatteryLabel> cLabels = new ArrayList<BatteryLabel>();
		// The percent label is offered only with graphic icons, since the number images already
		// show the level.
		if (! ApplicationPreferences.getBoolean(cContext, "text-values", ApplicationPreferences.USE_TEXT_VALUES_DEFAULT) && ApplicationPreferences.getBoolean(cContext, "show-battery-percent", ApplicationPreferences.SHOW_BATTERY_PERCENT_LABEL_DEFAULT)) cLabels.add(BatteryLabel.LEVEL_LABEL);
		// The status label is dropped under the Android 12 style on S and later, where the status
		// is shown as the title instead.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || (! ApplicationPreferences.getBoolean(cContext, "use-android-12-style", ApplicationPreferences.USE_ANDROID_12_STYLE_DEFAULT))) {
			if (ApplicationPreferences.getBoolean(cContext, "show-battery-status", ApplicationPreferences.SHOW_BATTERY_STATUS_LABEL_DEFAULT)) cLabels.add(BatteryLabel.STATUS_LABEL);
		}
		if (ApplicationPreferences.getBoolean(cContext, "show-battery-temperature", ApplicationPreferences.SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT)) cLabels.add(BatteryLabel.TEMPERATURE_LABEL);
		if (ApplicationPreferences.getBoolean(cContext, "show-battery-voltage", ApplicationPreferences.SHOW_BATTERY_VOLTAGE_LABEL_DEFAULT)) cLabels.add(BatteryLabel.VOLTAGE_LABEL);
		if (ApplicationPreferences.getBoolean(cContext, "show-battery-health", ApplicationPreferences.SHOW_BATTERY_HEALTH_LABEL_DEFAULT)) cLabels.add(BatteryLabel.HEALTH_LABEL);
		if (ApplicationPreferences.getBoolean(cContext, "show-cpu-deep-sleep-percent", ApplicationPreferences.SHOW_CPU_DEEP_SLEEP_PERCENT_LABEL_DEFAULT)) cLabels.add(BatteryLabel.CPU_DEEP_SLEEP_LABEL);
    	return Common.getBatteryLabel(cContext, cLabels.toArray(new BatteryLabel[cLabels.size()]), null, cContext.getString(R.string.labels_separator_for_tile_icon),
    			BatteryIntentBroadcastReceiver.getBatteryStatus(cIntent), BatteryIntentBroadcastReceiver.getBatteryChargeLevel(cIntent),
    			BatteryIntentBroadcastReceiver.getBatteryTemperature(cIntent), BatteryIntentBroadcastReceiver.getBatteryVoltage(cIntent), BatteryIntentBroadcastReceiver.getBatteryHealth(cIntent));
        
    }
    
    /**
     * On S and later with the Android 12 style, the title is only the status text; otherwise it is
     * the full configured label.
     */
    public static String getBatteryLabel(Context cContext, Intent cIntent) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ApplicationPreferences.getBoolean(cContext, "use-android-12-style", ApplicationPreferences.USE_ANDROID_12_STYLE_DEFAULT))
			return Common.getBatteryStatusLabel(cContext, cIntent);
    	return getConfiguredBatteryLabel(cContext, cIntent);
    }
    
    /**
     * Always the configured label; onBatteryChanged uses it as the subtitle only under the Android
     * 12 style.
     */
    public static String getBatterySubLabel(Context cContext, Intent cIntent) {
    	return getConfiguredBatteryLabel(cContext, cIntent);
    }
    
}
