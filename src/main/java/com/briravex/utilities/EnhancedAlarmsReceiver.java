/*
 * Keeps a process-wide table of pending one-shot callbacks, each with an id, tag, payload and due
 * time in elapsed-realtime milliseconds, and hands only the earliest one to AlarmManager as a
 * single broadcast PendingIntent aimed back at this receiver. initialize must run first to fix the
 * action and request code. Every schedule, cancel and firing then rebuilds the system alarm
 * through reschedule. When the broadcast arrives, onAlarm removes each due entry, passes it to
 * observers with a matching tag and to its own listener, falls back to the uncaught-alarm listener
 * if nothing handled it, and reschedules the rest. All state is static, so every receiver instance
 * in the process shares it.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the target of the PendingIntent built in getPendingIntent; the framework creates
 * an instance for each broadcast, while all bookkeeping lives in the static fields below.
 */
public class EnhancedAlarmsReceiver extends BroadcastReceiver {
    /**
     * Callback for a single alarm or for an observer; it receives the tag and payload the alarm
     * was scheduled with.
     */
    public interface OnAlarm {
        void onAlarm(String tag, Object object);
    }
    
    /**
     * Called after a firing in which no observer tag matched and no due alarm had its own
     * listener, including a firing that found nothing due.
     */
    public interface OnUncaughtAlarm {
        void onUncaughtAlarm();
    }

    /**
     * Request code of the single PendingIntent; together with iAction it identifies the one system
     * alarm that reschedule cancels and replaces.
     */
    private static int iPendingIntentId = 0;
    /**
     * Null until initialize runs, and getPendingIntent refuses to build an intent while it is
     * null.
     */
    private static String iAction = null;
    private static boolean iExactAlarms = false;
    /**
     * Observers are keyed by listener, so registering the same listener again adds to its existing
     * tag list.
     */
    private static Map<OnAlarm,EnhancedAlarmsListenerData> iListeners = new HashMap<>();
    /**
     * Pending alarms keyed by id; this map is also the lock for scheduling, cancelling and
     * rescheduling.
     */
    private static Map<Integer,EnhancedAlarmsReceiverData> iPendingAlarms = new HashMap<>();
    /**
     * True while onAlarm delivers callbacks, so reschedule calls made from inside a callback only
     * clear the system alarm and leave the rebuild to the end of onAlarm.
     */
    private static boolean iActivatingAlarms = false;
    private static OnUncaughtAlarm iOnUncaughtAlarmListener = null;

    /**
     * Last id handed out; it is incremented under the iPendingAlarms lock, so the first alarm gets
     * id 1.
     */
    private static int iLastUsedId = 0;
    
    public static void initialize(int pendingIntentId, String action, boolean exactAlarms, OnUncaughtAlarm onUncaughtAlarmListener) {
    	iPendingIntentId = pendingIntentId;
    	iAction = action;
    	iExactAlarms = exactAlarms;
    	iOnUncaughtAlarmListener = onUncaughtAlarmListener;
    }
    
    /**
     * Keeps whatever uncaught-alarm listener is already set.
     */
    public static void initialize(int pendingIntentId, String action, boolean exactAlarms) {
    	initialize(pendingIntentId, action, exactAlarms, iOnUncaughtAlarmListener);
    }
    
    /**
     * Derives the action from the package name, e.g. package com.example.app gives
     * com.example.app.ALARM.
     */
    public static void initialize(Context context, int pendingIntentId, boolean exactAlarms, OnUncaughtAlarm onUncaughtAlarmListener) {
    	initialize(pendingIntentId, String.format("%s.ALARM", context.getPackageName()), exactAlarms, onUncaughtAlarmListener);
    }
    
    public static void initialize(Context context, int pendingIntentId, boolean exactAlarms) {
    	initialize(context, pendingIntentId, exactAlarms, iOnUncaughtAlarmListener);
    }
    
    /**
     * Affects only the next reschedule; an alarm already handed to the system keeps its mode.
     */
    public static void setExactAlarms(boolean exactAlarms) {
        iExactAlarms = exactAlarms;
    }
    
    public static boolean areAlarmsExact() {
        return iExactAlarms;
    }
    
    /**
     * Request code, action and target are the same on every call, so the system treats each result
     * as the same PendingIntent, which is what lets AlarmManager.cancel remove the earlier alarm.
     */
    private static PendingIntent getPendingIntent(Context context) {
    	if (iAction == null) throw new Error("Please, call 'initialize' at Application.onCreate");
        Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
        intent.setAction(iAction);
        return PendingIntent.getBroadcast(context, iPendingIntentId, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns true only for the caller that actually removed the entry, so an alarm that is
     * cancelled and fired at the same time is handled by just one of them.
     */
    private static boolean removeFromPendingAlarms(EnhancedAlarmsReceiverData alarm) {
        synchronized(iPendingAlarms) {
            if (iPendingAlarms.containsKey(alarm.id)) {
                iPendingAlarms.remove(alarm.id);
                return(true);
            }
            return(false);
        }
    }
    
    // Conversions between wall clock time and elapsed realtime tics
    private static class Utils {
        /**
         * Keeps the value's offset from now, e.g. tics 5000 ms ahead of elapsedRealtime give
         * currentTimeMillis plus 5000; used here only for log text.
         */
        public static long getTimeFromTics(long time) {
            return(System.currentTimeMillis() + (time - SystemClock.elapsedRealtime()));
        }

        /**
         * Inverse of getTimeFromTics: a wall-clock time 10000 ms from now maps to elapsedRealtime
         * plus 10000.
         */
        public static long getTicsFromTime(long time) {
            return(SystemClock.elapsedRealtime() + (time - System.currentTimeMillis()));
        }
    }
    
    /**
     * Works on a snapshot of the pending alarms, so callbacks may schedule or cancel alarms
     * without disturbing the loop.
     */
    private void onAlarm(Context context) {
        boolean alarmlaunched = false;
        // One reference time for the whole pass: an alarm with tics 1000 fires when timeref is
        // 1000 or more, while one added during the pass for a later time waits for the next
        // firing.
        long timeref = SystemClock.elapsedRealtime();
        iActivatingAlarms = true;
        LogUtilities.show(this, "Starting activation alarms process");
        for (EnhancedAlarmsReceiverData alarm : getPendingAlarmsList()) {
        	if (alarm.tics <= timeref) {
        		// Removal comes before delivery, so a listener that cancels this same alarm
        		// removes nothing, and a concurrent cancel that won the race stops delivery.
        		if (removeFromPendingAlarms(alarm)) {
                    LogUtilities.show(EnhancedAlarmsReceiver.class, String.format(
                            "Alarm has been activated at %s [%s, %d, %d, %d] %s",
                            DateTimeUtilities.getDateTimeString(context, System.currentTimeMillis(), true, false),
                            alarm.tag, alarm.id, alarm.tics, timeref, (alarm.reason == null)?"":alarm.reason));

                    // Every observer is offered the alarm, and the |= keeps alarmlaunched true
                    // once any observer or alarm listener has handled one.
                    for (EnhancedAlarmsListenerData listener : getObserversList()) {
                        alarmlaunched |= listener.onAlarm(alarm);
                    }

                    alarmlaunched |= alarm.onAlarm();
                }
            }
        }
        // Also reached when the broadcast found nothing due.
        if (!alarmlaunched && (iOnUncaughtAlarmListener != null)) iOnUncaughtAlarmListener.onUncaughtAlarm();
        LogUtilities.show(this, "Activation alarms process finished");
        // Cleared before reschedule so this call, unlike calls made from callbacks, hands the next
        // earliest alarm to the system.
        iActivatingAlarms = false;
        reschedule(context);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event '%s'", action));
        // Other actions are only logged, and nothing runs before initialize sets iAction.
        if ((iAction != null) && (iAction.equals(action))) onAlarm(context);
    }

    /**
     * Copies the values under the lock so callers can iterate without holding it.
     */
    private static List<EnhancedAlarmsReceiverData> getPendingAlarmsList() {
        synchronized(iPendingAlarms) {
            return(new ArrayList<>(iPendingAlarms.values()));
        }
    }

    private static void reschedule(Context context) {
        synchronized(iPendingAlarms) {
            PendingIntent intent = getPendingIntent(context);
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // The previous system alarm is cancelled on every call, even while activation is
            // running.
            alarmManager.cancel(intent);
            if (iActivatingAlarms) {
                LogUtilities.show(EnhancedAlarmsReceiver.class, "Can't reschedule alarms due to activation alarms process is still running");
            } else {
                // Only the earliest pending alarm is handed to the system
                EnhancedAlarmsReceiverData alarm = null;
                // Linear scan for the smallest tics, e.g. pending tics 9000 and 4000 leave alarm
                // at the 4000 entry.
                for (EnhancedAlarmsReceiverData a : getPendingAlarmsList())
                    if ((alarm == null) || (alarm.tics > a.tics))
                        alarm = a;
                if (alarm != null) {
                    // Below Android 12 there is no permission check for exact alarms, so the flag
                    // is taken as true.
                    boolean canScheduleExactAlarms = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms():
                            true;
                    LogUtilities.show(EnhancedAlarmsReceiver.class, String.format(
                            "Scheduling next alarm at %s (within %d seconds) [%s, %d] %s", 
                            DateTimeUtilities.getDateTimeString(context, Utils.getTimeFromTics(alarm.tics), true, false),
                            (alarm.tics - SystemClock.elapsedRealtime()) / 1000, alarm.tag, alarm.id,
                            (alarm.reason == null)?"":alarm.reason));
                    // Exact scheduling is used only when it is both requested and permitted;
                    // setExactAndAllowWhileIdle fires even while the device is idle, while set
                    // lets the system defer or batch the alarm.
                    if (iExactAlarms && canScheduleExactAlarms) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.tics, intent);
                    } else if (iExactAlarms && canScheduleExactAlarms) {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.tics, intent);
                    } else {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.tics, intent);
                    }
                }
            }
        }
    }
    
    /**
     * time is an elapsedRealtime value, not wall-clock time. The alarm is stored, the system alarm
     * is rebuilt, and the entry is returned so the caller can abort it later.
     */
    public static EnhancedAlarmsReceiverData scheduleAtTime(Context context, String tag, Object object, OnAlarm listener, long time, String reason) {
        synchronized(iPendingAlarms) {
            long timeref = SystemClock.elapsedRealtime();
            EnhancedAlarmsReceiverData alarm = new EnhancedAlarmsReceiverData(++iLastUsedId, tag, object, time, listener, reason);
            LogUtilities.show(EnhancedAlarmsReceiver.class, String.format(
                    "Adding alarm to be scheduled at %s (within %d seconds) [%s, %d] %s", 
                    DateTimeUtilities.getDateTimeString(context, Utils.getTimeFromTics(time), true, false),
                    (time - timeref) / 1000, alarm.tag, alarm.id, (reason == null)?"":reason));
            iPendingAlarms.put(alarm.id, alarm);
            reschedule(context);
            return(alarm);
        }
    }
    
    public static EnhancedAlarmsReceiverData scheduleAtTime(Context context, String tag, Object object, OnAlarm listener, long time) {
    	return(scheduleAtTime(context, tag, object, listener, time, null));
    }
    
    public static EnhancedAlarmsReceiverData scheduleAtTime(Context context, String tag, OnAlarm listener, long time, String reason) {
    	return(scheduleAtTime(context, tag, null, listener, time, reason));
    }
    
    public static EnhancedAlarmsReceiverData scheduleAtTime(Context context, String tag, OnAlarm listener, long time) {
    	return(scheduleAtTime(context, tag, listener, time, null));
    }

    /**
     * delay is in milliseconds from now: at elapsedRealtime 1000000, a delay of 60000 gives tics
     * 1060000.
     */
    public static EnhancedAlarmsReceiverData schedule(Context context, String tag, Object object, OnAlarm listener, long delay, String reason) {
        return(scheduleAtTime(context, tag, object, listener, SystemClock.elapsedRealtime() + delay, reason));
    }

    public static EnhancedAlarmsReceiverData schedule(Context context, String tag, Object object, OnAlarm listener, long delay) {
    	return(schedule(context, tag, object, listener, delay, null));
    }
    
    public static EnhancedAlarmsReceiverData schedule(Context context, String tag, OnAlarm listener, long delay, String reason) {
    	return(schedule(context, tag, null, listener, delay, reason));
    }
    
    public static EnhancedAlarmsReceiverData schedule(Context context, String tag, OnAlarm listener, long delay) {
    	return(schedule(context, tag, listener, delay, null));
    }
    
    /**
     * The system alarm is rebuilt only if the alarm was still pending.
     */
    public static void cancel(Context context, EnhancedAlarmsReceiverData alarm) {
        if (removeFromPendingAlarms(alarm)) reschedule(context);
    }
    
    /**
     * Removes every pending alarm whose tag equals the argument, then rebuilds the system alarm
     * once if any were removed.
     */
    public static void cancel(Context context, String tag) {
        boolean cancelledAlarm = false;
        for (EnhancedAlarmsReceiverData alarm : getPendingAlarmsList()) {
        	if (alarm.tag.equals(tag) && removeFromPendingAlarms(alarm)) {
        	    cancelledAlarm = true;
            }
        }
        if (cancelledAlarm) reschedule(context);
    }
    
    /**
     * Immutable handle returned to callers; id and tics stay private to the receiver, which uses
     * them for lookup and ordering.
     */
    public static class EnhancedAlarmsReceiverData {
        private final int id;
        protected final String tag;
        protected final Object object;
        private final long tics;
        private final OnAlarm listener;
        protected final String reason;
        
        EnhancedAlarmsReceiverData(int id, String tag, Object object, long time, OnAlarm listener, String reason) {
            this.id = id;
            this.tag = tag;
            this.object = object;
            this.tics = time;
            this.listener = listener;
            this.reason = reason;
        }
        
        /**
         * After the alarm has fired it is no longer pending, so this removes nothing and triggers
         * no reschedule.
         */
        public void abort(Context context) {
            EnhancedAlarmsReceiver.cancel(context, this);
        }
        
        /**
         * Returns true only when a listener is attached, which counts as handled for the
         * uncaught-alarm check.
         */
        protected boolean onAlarm() {
            if (listener != null) {
                listener.onAlarm(tag, object);
                return(true);
            }
            return(false);
        }
    }
    
    /**
     * Reads and writes of the tag list synchronize on the list itself.
     */
    private static class EnhancedAlarmsListenerData {
        private final OnAlarm listener;
        private final List<String> tags = new ArrayList<>();
        
        /**
         * Starts with the first tag; the addTag call that follows in setObserver finds it already
         * present, so it is not stored twice.
         */
        EnhancedAlarmsListenerData(OnAlarm listener, String tag) {
            this.listener = listener;
            tags.add(tag);
        }
        
        public void addTag(String tag) {
        	synchronized(tags) {
				if (!tags.contains(tag)) tags.add(tag);
			}
        }
        
        /**
         * addTag keeps tags unique, so removing one occurrence clears the tag completely.
         */
        public void removeTag(String tag) {
        	synchronized(tags) {
        		tags.remove(tag);
			}
        }
        
        public boolean isEmpty() {
            return(tags.isEmpty());
        }
        
        // A null tag makes the observer receive every alarm
        public boolean onAlarm(EnhancedAlarmsReceiverData alarm) {
        	synchronized(tags) {
				// Returns true when the observer was called, which feeds the uncaught check in
				// onAlarm.
				if(tags.contains(null) || tags.contains(alarm.tag)) {
					listener.onAlarm(alarm.tag, alarm.object);
					return(true);
				}
			}
        	return(false);
        }
    }
    
    private static List<EnhancedAlarmsListenerData> getObserversList() {
        synchronized(iListeners) {
            return(new ArrayList<>(iListeners.values()));
        }
    }
    
    /**
     * Adds the tag to an existing observer or creates a new one; a null listener is ignored, and a
     * null tag subscribes the listener to all alarms.
     */
    public static void setObserver(OnAlarm listener, String tag) {
    	if (listener != null) {
	        synchronized(iListeners) {
	        	EnhancedAlarmsListenerData data = (iListeners.containsKey(listener))?iListeners.get(listener):new EnhancedAlarmsListenerData(listener, tag);
	        	data.addTag(tag);
	        	iListeners.put(listener, data);
	        }
	    }
    }
    
    /**
     * Drops the whole observer once its last tag is removed.
     */
    public static void unsetObserver(OnAlarm listener, String tag) {
    	if (listener != null) {
	        synchronized(iListeners) {
	        	if (iListeners.containsKey(listener)) {
	        		EnhancedAlarmsListenerData data = iListeners.get(listener);
	        		data.removeTag(tag);
	        		if (data.isEmpty()) iListeners.remove(listener);
	        	}
	        }
		}
    }
    
    /**
     * Removes the listener together with all of its tags.
     */
    public static void unsetObserver(OnAlarm listener) {
    	if (listener != null) {
	        synchronized(iListeners) {
	        	iListeners.remove(listener);
	        }
		}
    }
    
    /**
     * Replaces the listener set by initialize; passing null turns the fallback off.
     */
    public static void setOnUncaughtAlarmListener(OnUncaughtAlarm listener) {
        iOnUncaughtAlarmListener = listener;
    }
}
