/*
 * Logs the action of each broadcast it receives, and on boot completion asks NotificationsService
 * to set its running status, passing that service's post-boot start delay.
 */
package com.briravex.batterytile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) NotificationsService.setRunningStatus(context, NotificationsService.DELAY_BEFORE_START_SERVICE_AFTER_BOOT_COMPLETED);
	}
}
