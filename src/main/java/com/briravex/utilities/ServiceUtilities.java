/*
 * Reports whether a service of the given class is running by scanning ActivityManager's
 * running-service list and comparing fully qualified class names.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtilities {
		public static boolean isRunning (Context context, Class<?> serviceClass) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every entry; entries with a null component are skipped,
			// and no match returns false.
			List<ActivityManager.RunningServiceInfo> relatedServices = activityManager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo relatedService : relatedServices) if ((relatedService.service != null) && serviceClass.getName().equals(relatedService.service.getClassName())) return true;
			return false;
		}
	}
