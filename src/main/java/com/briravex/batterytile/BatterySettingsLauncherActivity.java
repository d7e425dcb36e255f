package com.briravex.batterytile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the notifications' content intent: opens the battery usage screen chosen in the
 * settings and closes at once.
 */
public class BatterySettingsLauncherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.openBatteryUsageActivity(this);
		finish();
	}
}
