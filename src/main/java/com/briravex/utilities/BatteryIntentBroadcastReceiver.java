/*
 * A base receiver that splits battery and power broadcasts into separate callbacks. It keeps the
 * latest and previous battery-changed intents so subclasses see each change next to the one before
 * it. The constructor seeds the current intent from the sticky battery broadcast, which
 * registerReceiver with a null receiver returns. enable clears that intent, registers the actions,
 * then replays the sticky broadcast through onReceive so onBatteryChanged fires at once. The
 * static helpers read extras from any such intent and return fallback values for a null one.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public abstract class BatteryIntentBroadcastReceiver extends EnhancedBroadcastReceiver {
	private final Context iContext;
    /**
     * Null just after enable or disable, so the first onBatteryChanged that follows gets a null
     * previous intent.
     */
    private Intent iCurrentBatteryIntent = null;
    private Intent iPreviousBatteryIntent;

    public BatteryIntentBroadcastReceiver(Context context) {
    	super(context);
    	iContext = context;
    	iCurrentBatteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
	
    @Override
	public synchronized void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// Current shifts into previous before the new intent is stored, so the getters agree
			// with the pair passed to onBatteryChanged.
			Intent previousIntent = iPreviousBatteryIntent = iCurrentBatteryIntent;
			iCurrentBatteryIntent = intent;
			onBatteryChanged(intent, previousIntent);
		} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
			onBatteryLow();
		} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			onBatteryOkay();
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			onChargerConnected();
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			onChargerDisconnected();
		}
	}
	
    protected abstract void onBatteryChanged(Intent intent, Intent previousIntent);
    
    protected void onBatteryLow() {
    	// Nothing to do here...
    }
    
    protected void onBatteryOkay() {
    	// Nothing to do here...
    }
    
    protected void onChargerConnected() {
    	// Nothing to do here...
    }
    
    protected void onChargerDisconnected() {
    	// Nothing to do here...
    }
   	
	protected Intent getCurrentBatteryIntent() {
		return iCurrentBatteryIntent;
	}
	
	protected Intent getPreviousBatteryIntent() {
		return iPreviousBatteryIntent;
	}
	
	public synchronized void enable(String[] customActions) {
		iCurrentBatteryIntent = null;
		// Holds the five fixed actions plus any custom ones, e.g. two custom actions give seven
		// slots. The base onReceive matches none of the custom actions, so a subclass would need
		// to override it to handle them.
		String[] actions = new String[5 + (customActions == null?0:customActions.length)];
		int length = 0;
		actions[length++] = Intent.ACTION_BATTERY_CHANGED;
		actions[length++] = Intent.ACTION_BATTERY_LOW;
		actions[length++] = Intent.ACTION_BATTERY_OKAY;
		actions[length++] = Intent.ACTION_POWER_CONNECTED;
		actions[length++] = Intent.ACTION_POWER_DISCONNECTED;
		if (customActions != null) for (String action : customActions) actions[length++] = action;
		super.enable(actions);
		// Replays the current sticky battery state so subclasses get an immediate onBatteryChanged
		// with a null previous intent.
		onReceive(iContext, iContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
	}
	
	public void enable() {
		enable(null);
	}
	
	@Override
	public synchronized void disable() {
		iCurrentBatteryIntent = null;
		super.disable();
	}
			
	public static int getBatteryChargeLevel(Intent intent) {
		if (intent == null) return -1;
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// Scales the raw level to a percentage, e.g. level 45 on scale 50 gives 90. With no
		// positive scale, the raw level (or -1 when absent) is returned unchanged.
		return(((level >= 0) && (scale > 0))?(int) (100.0f * level / scale):level);
	}

	public static int getBatteryPlugState(Intent intent) {
		return(intent == null?0:intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}
	
	/**
	 * Returns the same EXTRA_PLUGGED value as getBatteryPlugState, where 0 means not plugged.
	 */
	public static int getBatteryPlugChargerType(Intent intent) {
		return(getBatteryPlugState(intent));
	}
	
	public static boolean isBatteryPlugged(Intent intent) {
		return(getBatteryPlugState(intent) != 0);
	}

	public static int getBatteryStatus(Intent intent) {
		return(intent == null?BatteryManager.BATTERY_STATUS_UNKNOWN:intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
	}
	
	public static String getBatteryStatusString(Intent intent) {
    	switch (BatteryIntentBroadcastReceiver.getBatteryStatus(intent)) {
    	case BatteryManager.BATTERY_STATUS_CHARGING : return("battery-charging");
    	case BatteryManager.BATTERY_STATUS_DISCHARGING : return("battery-discharging");
    	case BatteryManager.BATTERY_STATUS_NOT_CHARGING : return("battery-not-charging");
    	case BatteryManager.BATTERY_STATUS_FULL : return("battery-full-charged");
    	default : return("battery-status-unknown");
    	}
    }

	public static boolean isBatteryCharging(Intent intent) {
		return(getBatteryStatus(intent) == BatteryManager.BATTERY_STATUS_CHARGING);
	}

	public static int getBatteryHealth(Intent intent) {
		// A null intent gives -1 while a missing extra gives BATTERY_HEALTH_UNKNOWN, so callers
		// can tell the two cases apart.
		return(intent == null?-1:intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
	}
	
	public static float getBatteryTemperature(Intent intent) {
		if (intent == null) return -1.0f;
		// Some platforms return temperature in Celsius degrees, and others them in decimal Celsius degrees...
		float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		// Values above 100 are read as tenths of a degree, e.g. 315 becomes 31.5 while 31 stays
		// 31.
		if (temperature > 100) temperature /= 10;
		return(temperature);
	}
	
	public static float getBatteryVoltage(Intent intent) {
		// Returned in the extra's own unit, widened to float, with -1 for a null intent or a
		// missing extra.
		return(intent == null?-1.0f:intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
	}
	
	public static Intent getCurrentBatteryIntent(Context context) {
		// Registers nothing: a null receiver only returns the last sticky battery broadcast.
		return(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
	}
}
