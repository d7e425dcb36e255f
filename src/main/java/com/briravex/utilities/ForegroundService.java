/*
 * Base class for a sticky service that runs in the foreground with a notification supplied by a
 * subclass. Each start command promotes the service to the foreground, passing the special-use
 * type from Android 14. When its task is removed, the service schedules a delayed restart of
 * itself. Notification helpers keep the service notification ongoing and do not post it before the
 * service has started. The static start method chooses between a direct start and a one-shot
 * AlarmManager start, depending on the delay and platform level.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public abstract class ForegroundService extends Service {
	/**
	 * Id of the service notification; it is also reused as the PendingIntent request code for the
	 * restart in onTaskRemoved.
	 */
	private final int iNotificationId;
	/**
	 * Set on the first start command and never cleared; it gates posting of the service
	 * notification.
	 */
	private boolean iServiceStarted = false;
	
	public ForegroundService(int notificationId) {
		iNotificationId = notificationId;
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		iServiceStarted = true;
		// From Android 14 the special-use type is passed; Android 8 to 13 use the two-argument
		// form, and below 8 the service is not promoted here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(iNotificationId, getForegroundServiceNotification().build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(iNotificationId, getForegroundServiceNotification().build());
		}
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it has been killed.
		return (START_STICKY);
	}
	
	@Override
	public IBinder onBind(Intent intent) {return(null);}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		LogUtilities.show(this, "Task removed");
		// A null auto-start intent means the subclass does not want a restart.
		if (getAutoStartIntent() != null) {
			LogUtilities.show(this, "Adding an alarm to restart the service");
			ForegroundService.start(this, getAutoStartIntent(), getDelayBeforeStartServiceAfterTaskRemoved(), iNotificationId);
		}
	}
	
	protected boolean isStarted() {
		return(iServiceStarted);
	}
	
	/**
	 * 5000 ms by default before the restart alarm fires; subclasses may override it.
	 */
	protected long getDelayBeforeStartServiceAfterTaskRemoved() {
		return(5000);
	}
	
	private void setForegroundServiceNotificationOptions(NotificationCompat.Builder builder) {
		if (builder != null) {
			builder.setOngoing(true);
			builder.setAutoCancel(false);
		}
	}
	
	/**
	 * From Android 8 onStartCommand calls build on this result, so the subclass must supply a
	 * builder there.
	 */
	protected NotificationCompat.Builder getForegroundServiceNotification() {
		LogUtilities.show(this, "Updating service notification");
		NotificationCompat.Builder builder = getServiceNotification();
		if (builder != null) setForegroundServiceNotificationOptions(builder);
		return(builder);
	}
	
	public void cancelNotification(int id) {
		NotificationManagerCompat.from(this).cancel(id);
	}
	
	// The service notification is only posted once the service has been started
	public void updateNotification(int id, Notification notification, int[] idsToRemove) {
		// Before the service has started, updates for the service notification id are dropped.
		if ((id == iNotificationId) && !iServiceStarted) return;
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		if (idsToRemove != null) for (int toRemove : idsToRemove) manager.cancel(toRemove);
		// A null notification cancels any other id but leaves the service notification untouched.
		if ((notification == null) && (id != iNotificationId)) {
			manager.cancel(id);
		} else if (notification != null) manager.notify(id, notification);
	}
	
	public void updateNotification(int id, Notification notification) {
		updateNotification(id, notification, null);
	}
	
	public void updateNotification(int id, Notification notification, boolean removePreviousNotification) {
		// For example, id 7 with true passes {7}, so the old notification 7 is cancelled before
		// the new one is posted.
		updateNotification(id, notification, (removePreviousNotification?new int[]{ id }:null));
	}
	
	public void updateServiceNotification(NotificationCompat.Builder builder) {
		if (builder != null) {
			setForegroundServiceNotificationOptions(builder);
			updateNotification(iNotificationId, builder.build());
		}
	}
	
	public void updateServiceNotification() {
		updateServiceNotification(getForegroundServiceNotification());
	}
	
	protected abstract Intent getAutoStartIntent();
	
	protected abstract NotificationCompat.Builder getServiceNotification();
	
	/**
	 * alarmId is the request code of the delayed PendingIntent, and FLAG_ONE_SHOT makes that
	 * intent usable only once.
	 */
	protected static void start(Context context, Intent intent, long delay, int alarmId) {
		// From API 26 a start needs startForegroundService, or a foreground-service PendingIntent
		// when delayed. The service must then call startForeground, which onStartCommand does.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (delay == 0)) {
			context.startForegroundService(intent);
		} else if (delay == 0) {
			context.startService(intent);
		} else {
			AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					? PendingIntent.getForegroundService(context, alarmId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
					: PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			// ELAPSED_REALTIME does not wake the device, so a delayed start can come later than
			// asked if the device is asleep.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
		}
	}
	
	protected static void start(Context context, Intent intent) {
		// Immediate start; the request code is unused when the delay is 0.
		start(context, intent, 0, 0);
	}
}
