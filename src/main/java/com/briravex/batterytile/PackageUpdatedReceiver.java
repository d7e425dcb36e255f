/*
 * Listens for broadcasts and, only when this app's own package has been replaced by an update,
 * asks NotificationsService to set its running status after the post-update delay; other actions
 * are just logged.
 */
package com.briravex.batterytile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageUpdatedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context cContext, Intent cIntent) {
    	String cAction = cIntent.getAction();
    	LogUtilities.show(this, String.format("Received event '%s'", cAction));
    	if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(cAction)) NotificationsService.setRunningStatus(cContext, NotificationsService.DELAY_BEFORE_START_SERVICE_AFTER_APP_UPDATED);
    	
    }
}
