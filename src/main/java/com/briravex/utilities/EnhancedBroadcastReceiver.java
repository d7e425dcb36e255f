package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A receiver that registers itself on its context for a set of actions and can be turned off and
 * on again.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iRegistered = false;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	/**
	 * Replaces an earlier registration. From Android 13 a flag is required for the app's own
	 * actions; exported keeps them reachable as before, from notification actions too.
	 */
	public synchronized void enable(String[] actions) {
		unregister();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) iContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		else iContext.registerReceiver(this, filter);
		iRegistered = true;
	}

	public synchronized void disable() {
		unregister();
	}

	// Private, so that enable does not run a subclass's disable
	private void unregister() {
		if (iRegistered) {
			iRegistered = false;
			try {
				iContext.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				LogUtilities.show(this, e);
			}
		}
	}
}
