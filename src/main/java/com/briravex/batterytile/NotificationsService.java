/*
 * Runs as a foreground service that turns battery broadcasts into two notifications: a persistent
 * service notification carrying usage statistics, and a second one describing the current battery
 * event. The inner receiver gathers battery, screen, alarm, preference and button broadcasts and
 * funnels each into onBatteryChanged, which updates its statistics and calls the synchronized
 * updateNotifications(Intent). That method classifies the reading as unplugged, full, charging or
 * discharging. The matching handler compares it with iLastNoticeableBatteryEvent and the
 * preference thresholds to choose an event type, a timestamp and any follow-up alarm. Thresholds
 * are loaded in onStartCommand before the receiver is enabled, and the static setRunningStatus
 * starts or stops the service to match the enable preference.
 */
package com.briravex.batterytile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.briravex.utilities.BatteryIntentBroadcastReceiver;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.ForegroundService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;

import java.util.HashMap;

/**
 * Holds the last classified battery event and the preference-driven thresholds that decide when a
 * charging, full, unplugged, discharging or low notice is shown, reposted or deferred by an alarm.
 */
public class NotificationsService extends ForegroundService {
    private static final int SERVICE_NOTIFICATION_ID = 1001;
    private static final int OTHER_NOTIFICATION_ID = 1011;
    public static final long DELAY_BEFORE_START_SERVICE_AFTER_APP_UPDATED = 5000l;
    public static final long DELAY_BEFORE_START_SERVICE_AFTER_TASK_REMOVED = 5000l;
    public static final long DELAY_BEFORE_START_SERVICE_AFTER_BOOT_COMPLETED = 30000l;

    /**
     * Action strings are prefixed with the class name so they are specific to this service; the
     * receiver registers both in enable, and the reset action is sent by the service
     * notification's reset button.
     */
    private static final String ACTION_OPEN_BATTERY_USAGE_ACTIVITY = NotificationsService.class.getName() + ".OPEN_BATTERY_USAGE_ACTIVITY";
    private static final String ACTION_RESET_TIME_DATA = NotificationsService.class.getName() + ".RESET_TIME_DATA";

    /**
     * Eleven icons per set, one per 10 percent step from 0 to 100; updateNotifications chooses the
     * set and indexes it by level.
     */
    private static final int[] BATTERY_DISCHARGING_ICONS = new int[] {R.drawable.battery_icon_0, R.drawable.battery_icon_10, R.drawable.battery_icon_20, R.drawable.battery_icon_30, R.drawable.battery_icon_40, R.drawable.battery_icon_50, R.drawable.battery_icon_60, R.drawable.battery_icon_70, R.drawable.battery_icon_80, R.drawable.battery_icon_90, R.drawable.battery_icon_100};
    private static final int[] BATTERY_CHARGING_ICONS = new int[] {R.drawable.ic_stat_battery_vertical_charging_0, R.drawable.ic_stat_battery_vertical_charging_10, R.drawable.ic_stat_battery_vertical_charging_20, R.drawable.ic_stat_battery_vertical_charging_30, R.drawable.ic_stat_battery_vertical_charging_40, R.drawable.ic_stat_battery_vertical_charging_50, R.drawable.ic_stat_battery_vertical_charging_60, R.drawable.ic_stat_battery_vertical_charging_70, R.drawable.ic_stat_battery_vertical_charging_80, R.drawable.ic_stat_battery_vertical_charging_90, R.drawable.ic_stat_battery_vertical_charging_100};

    /**
     * Channel for the persistent service notification; the five channels below are chosen by event
     * type in updateNotifications.
     */
    private static final String SERVICE_NOTIFICATION_CHANNEL_ID = "battery-notifications-service";

    private static final String BATTERY_CHARGING_NOTIFICATION_CHANNEL_ID = "battery-charging-notification-channel";
    private static final String BATTERY_DISCHARGING_NOTIFICATION_CHANNEL_ID = "battery-discharging-notification-channel";
    private static final String BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL_ID = "battery-full-charged-notification-channel";
    private static final String DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL_ID = "device-unplugged-notification-channel";
    private static final String BATTERY_LOW_NOTIFICATION_CHANNEL_ID = "battery-low-notification-channel";

    /**
     * Created in onCreate, enabled on each onStartCommand and disabled in onDestroy.
     */
    private NotificationsServiceBroadcastReceiver iReceiver;
    /**
     * Elapsed-realtime instant the service was created, used as the timestamp of the service
     * notification so that time does not move with each update.
     */
    private long iStartTime;
    /**
     * Thresholds and delays below are loaded on every onStartCommand and refreshed by the
     * receiver's preference listener; iBatteryLowPercent is also overwritten by onBatteryLow.
     * Levels are percentages, and the delays are added to SystemClock.elapsedRealtime values, so
     * they are milliseconds.
     */
    private int iBatteryLowPercent;
    private int iBatteryFullChargedPercent;
    private long iIntervalBeforeRemindBatteryFullCharged;
    private long iDelayBeforeNotifyBatteryFullChargedByPercent;
    private long iDelayBeforeNotifyBatteryDischargingAfterDeviceUnplugged;
    private long iDelayBeforeNotifyBatteryDischargingAfterBatteryFullCharged;
    private boolean iResetBatteryInfoNotificationWhenStopCharging;

    /**
     * BATTERY_FULL_CHARGED_BY_PERCENT means the level reached the user threshold while still
     * charging; onBatteryCharging promotes it to BATTERY_FULL_CHARGED once the configured delay
     * has passed.
     */
    private static enum NoticeableBatteryEventType { BATTERY_CHARGING, BATTERY_FULL_CHARGED_BY_PERCENT, BATTERY_FULL_CHARGED, DEVICE_UNPLUGGED, BATTERY_DISCHARGING, BATTERY_LOW };

    /**
     * Null until the first reading is classified; every handler compares against it to decide
     * whether a notice is new, continued or deferred, and updateNotifications replaces it after
     * each event.
     */
    private NoticeableBatteryEvent iLastNoticeableBatteryEvent = null;

    /**
     * Immutable snapshot of one classified event; when holds SystemClock.elapsedRealtime
     * milliseconds, which is monotonic, so the delay comparisons are not affected by wall-clock
     * changes.
     */
    private class NoticeableBatteryEvent {
        public final NoticeableBatteryEventType type;
        public final int level;
        public final float temperature;
        public final float voltage;
        public final boolean plugged;
        public final boolean charging;
        public final boolean fullCharged;
        public final int chargerType;
        public final long when;

        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, long when) {
            this.type = type;
            this.level = level;
            this.temperature = temperature;
            this.voltage = voltage;
            this.plugged = plugged;
            this.charging = charging;
            this.fullCharged = fullCharged;
            this.chargerType = chargerType;
            this.when = when;
        }

        /**
         * The shorter overloads fill chargerType with 0, which getStringFollowingChargerType
         * treats as an unspecified charger, and when with the current elapsed time.
         */
        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, long when) {
            this(type, level, temperature, voltage, plugged, charging, fullCharged, 0, when);
        }

        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType) {
            this(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, SystemClock.elapsedRealtime());
        }

        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged) {
            this(type, level, temperature, voltage, plugged, charging, fullCharged, 0, SystemClock.elapsedRealtime());
        }

        /**
         * Keeps the earlier timestamp when the previous event has the same type, so a continuing
         * event reports when it first began; a different type or no previous event takes the
         * current time.
         */
        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, NoticeableBatteryEvent previous) {
            this(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, (previous == null) || (previous.type != type) ? SystemClock.elapsedRealtime() : previous.when);
        }

        public NoticeableBatteryEvent(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, NoticeableBatteryEvent previous) {
            // Takes the charger type from previous as well as its timestamp rule.
            this(type, level, temperature, voltage, plugged, charging, fullCharged, previous.chargerType, previous);
        }

        @NonNull @Override
        public String toString() {
            // Uses the enclosing service's context for the labels, since this is an inner class,
            // and turns when into wall-clock time for the log.
            return String.format("NoticeableBatteryEvent(%s, %d%%, %.2f ºC, %s, %s, %s, %s, %s)",
                    getNoticeableBatteryEventTypeString(this.type),
                    this.level, this.temperature,
                    Common.getBatteryVoltageLabel(getBaseContext(), this.voltage),
                    Boolean.toString(this.plugged),
                    Boolean.toString(this.charging),
                    Boolean.toString(this.fullCharged),
                    DateTimeUtilities.getDateTimeString(getBaseContext(), Common.convertSystemElapsedTimeToCurrentTime(this.when), true, true));
        }
    };

    public NotificationsService() {
        // Hands the service notification id to the base class; getServiceNotification builds that
        // notification with the same id as its request code.
        super(SERVICE_NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is only built here; it starts listening when onStartCommand calls enable.
        iReceiver = new NotificationsServiceBroadcastReceiver(this);
        iStartTime = SystemClock.elapsedRealtime();
        LogUtilities.show(this, "Service created");
    }

    @Override
    public void onDestroy() {
        iReceiver.disable();
        LogUtilities.show(this, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtilities.show(this, "Service task removed");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Base start handling runs first; every start then reloads all thresholds, so values
        // changed while the service was stopped, with no listener registered, are picked up.
        int retval = super.onStartCommand(intent, flags, startId);
        iBatteryLowPercent = ApplicationPreferences.getInteger(this, "battery-low-percent", ApplicationPreferences.BATTERY_LOW_PERCENT_DEFAULT);
        iBatteryFullChargedPercent = ApplicationPreferences.getInteger(this, "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT);
        iIntervalBeforeRemindBatteryFullCharged = ApplicationPreferences.getLong(this, "interval-before-remind-battery-full-charged", ApplicationPreferences.INTERVAL_BEFORE_REMIND_BATTERY_FULL_CHARGED_DEFAULT);
        iDelayBeforeNotifyBatteryFullChargedByPercent = ApplicationPreferences.getLong(this, "delay-before-notify-battery-charged-by-percent", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_CHARGED_BY_PERCENT_DEFAULT);
        iDelayBeforeNotifyBatteryDischargingAfterDeviceUnplugged = ApplicationPreferences.getLong(this, "delay-before-notify-battery-discharging-after-device-unplugged", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_DEVICE_UNPLUGGED_DEFAULT);
        iDelayBeforeNotifyBatteryDischargingAfterBatteryFullCharged = ApplicationPreferences.getLong(this, "delay-before-notify-battery-discharging-after-battery-full-charged", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_BATTERY_FULL_CHARGED_DEFAULT);
        iResetBatteryInfoNotificationWhenStopCharging = ApplicationPreferences.getBoolean(getBaseContext(), "reset-battery-info-notification-when-stop-charging", ApplicationPreferences.RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_DEFAULT);
        // enable also rebuilds the receiver's statistics, so each start command restarts the
        // counters shown in the service notification.
        iReceiver.enable();
        return retval;
    }

    @Nullable @Override
    protected Intent getAutoStartIntent() {
    	return getAutoStartIntent(this);
    }

    /**
     * Builds a notification that opens BatterySettingsLauncherActivity when tapped; a null or
     * empty title or body is left unset, and null entries in actions are skipped.
     */
    private NotificationCompat.Builder getNotification(String notificationChannel, int requestCode, String title, String body, int icon, long when, NotificationCompat.Action[] actions) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannel);

    	if ((title != null) && (! title.isEmpty()))
            builder.setContentTitle(title);
        if ((body != null) && (! body.isEmpty())) {
            builder.setContentText(body);
            // The body is also set as big text so multi-line statistics can be expanded instead of
            // being cut to one line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        builder.setSmallIcon(icon);
        // Converts the elapsed realtime value into a wall clock time
        when = System.currentTimeMillis() + (when == 0 ? SystemClock.elapsedRealtime() : when) - SystemClock.elapsedRealtime();
        // A when of 0 means now. Example: elapsed now 1,000,000 and when 940,000 give
        // currentTimeMillis minus 60,000, so the notification shows one minute ago.
        builder.setWhen(when);
        builder.setShowWhen(true);
        // Updates to an already posted notification with the same id do not sound or vibrate
        // again.
        builder.setOnlyAlertOnce(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The request code is the notification id, so the service and event notifications get
        // separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing one in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, new Intent(this, BatterySettingsLauncherActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (actions != null) {
	    	for (NotificationCompat.Action action : actions ) {
                if (action != null)
	    		    builder.addAction(action);
            }
        }
        return builder;
    }

    private NotificationCompat.Builder getNotification(String notificationChannel, int requestCode, String title, String body, int icon, long when) {
    	return getNotification(notificationChannel, requestCode, title, body, icon, when, null);
    }

    @Override
    protected NotificationCompat.Builder getServiceNotification() {
    	// Placeholder shown before any battery data arrives, with the creation time and the
    	// unknown-battery icon; updateNotifications replaces it on the first displayed event.
    	return getNotification(SERVICE_NOTIFICATION_CHANNEL_ID, SERVICE_NOTIFICATION_ID, getString(R.string.notifications_service_name), getString(R.string.battery_data_will_appears_soon), R.drawable.ic_stat_battery_vertical_unknown, iStartTime);
    }

    /**
     * Labels used only in log messages; an unmatched value yields the fallback text.
     */
    private String getNoticeableBatteryEventTypeString(NoticeableBatteryEventType type) {
        if (type == NoticeableBatteryEventType.BATTERY_CHARGING)
            return "battery charging";
        else if (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT)
            return "battery full charged by percent";
        else if (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED)
            return "battery full charged";
        else if (type == NoticeableBatteryEventType.DEVICE_UNPLUGGED)
            return "device unplugged";
        else if (type == NoticeableBatteryEventType.BATTERY_DISCHARGING)
            return "battery discharging";
        else if (type == NoticeableBatteryEventType.BATTERY_LOW)
            return "battery low";
        return "unrecognized type";
    }

    /**
     * Only charging and level shape the service title: charging at 73 gives the
     * charging-with-percent resource formatted with 73, otherwise the discharging one.
     */
    private String getSystemNotificationTitle(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health) {
        int string_resource = charging ? R.string.battery_charging_with_percent : R.string.battery_discharging_with_percent;
        return getString(string_resource, level);
    }

    /**
     * Full-charged and low events get fixed titles; all other types fall back to the same
     * percentage title as the service notification.
     */
    private String getOtherNotificationTitle(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health) {
        if (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED)
            return getString(R.string.battery_full_charged_title);
        else if (type == NoticeableBatteryEventType.BATTERY_LOW)
            return getString(R.string.battery_low);
        int string_resource = charging ? R.string.battery_charging_with_percent : R.string.battery_discharging_with_percent;
        return getString(string_resource, level);
    }

    /**
     * Maps a BatteryManager plug type to one of four string resources; 0, meaning no charger, or
     * any unlisted value selects the unspecified resource.
     */
    private String getStringFollowingChargerType(int chargerType, int stringUsb, int stringAc, int stringWireless, int stringUnspecified) {
        int string_resource;
        if (chargerType == BatteryManager.BATTERY_PLUGGED_USB)
            string_resource = stringUsb;
        else if (chargerType == BatteryManager.BATTERY_PLUGGED_AC)
            string_resource = stringAc;
        else if (chargerType == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            string_resource = stringWireless;
        else
            string_resource = stringUnspecified;
        return getString(string_resource);
    }

    /**
     * A full-charged event at exactly 100 percent uses the plain full-charged strings, below 100
     * it comes from a threshold promotion and uses the by-percent wording. The unplugged text
     * names the charger of the last recorded event, because the current reading is no longer
     * plugged; the remaining types are low or plain discharging.
     */
    private String getOtherNotificationBody(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health) {
    	if ((type == NoticeableBatteryEventType.BATTERY_CHARGING) || (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT))
            return getStringFollowingChargerType(chargerType, R.string.battery_charging_with_usb_charger, R.string.battery_charging_with_ac_charger, R.string.battery_charging_with_wireless_charger, R.string.battery_charging_with_unspecified_charger);
        else if (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED)
            return getStringFollowingChargerType(chargerType,
                level == 100 ? R.string.battery_full_charged_with_usb_charger : R.string.battery_full_charged_by_percent_with_usb_charger,
                level == 100 ? R.string.battery_full_charged_with_ac_charger : R.string.battery_full_charged_by_percent_with_ac_charger,
                level == 100 ? R.string.battery_full_charged_with_wireless_charger : R.string.battery_full_charged_by_percent_with_wireless_charger,
                level == 100 ? R.string.battery_full_charged_with_unspecified_charger : R.string.battery_full_charged_by_percent_with_unspecified_charger);
        else if (type == NoticeableBatteryEventType.DEVICE_UNPLUGGED)
            return getStringFollowingChargerType(iLastNoticeableBatteryEvent == null ? 0 : iLastNoticeableBatteryEvent.chargerType, R.string.device_unplugged_from_usb_charger, R.string.device_unplugged_from_ac_charger, R.string.device_unplugged_from_wireless_charger, R.string.device_unplugged_from_unspecified_charger);
    	return getString(type == NoticeableBatteryEventType.BATTERY_LOW ? R.string.battery_low : R.string.battery_discharging);
    }

    /**
     * Renders one classified event: picks icon, channel, title and body, refreshes the service
     * notification, records the event as iLastNoticeableBatteryEvent and posts the event
     * notification. Passing false for sameNotificationAsLastNoticeableBatteryEvent forces a cancel
     * and repost even when the type is unchanged.
     */
    private void updateNotifications(NoticeableBatteryEventType type, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health, long when, boolean sameNotificationAsLastNoticeableBatteryEvent) {
        // Charging icons apply while charging or when full and still plugged. With eleven icons
        // each step spans 101/11, about 9.18 levels: level 9 maps to index 0, 10 to 1, 50 to 5 and
        // 100 to 10, and the min and max keep out-of-range levels inside the array.
        int[] source = (charging || (fullCharged && plugged)) ? BATTERY_CHARGING_ICONS : BATTERY_DISCHARGING_ICONS;
        // Maps the 0-100 level onto the icon set
        int icon = source[Math.max(0, Math.min(source.length-1, (int)(level / ((float)101/source.length))))];
        // True when a previous event exists and either its type differs or the caller marked this
        // as a new notice; the very first event and same-type continuations are updated in place.
        boolean cancel_before_notify = ((iLastNoticeableBatteryEvent != null) && (((! sameNotificationAsLastNoticeableBatteryEvent) && (iLastNoticeableBatteryEvent.type == type)) || (iLastNoticeableBatteryEvent.type != type)));
        // Title and body are built before iLastNoticeableBatteryEvent is replaced below, because
        // the unplugged body reads the charger type of the previous event.
        String title = getOtherNotificationTitle(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health);
        String body = getOtherNotificationBody(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health);
        // Charging and by-percent share the charging channel; each other type has its own, with
        // discharging as the fallback.
        String notificationChannel;
        if ((type == NoticeableBatteryEventType.BATTERY_CHARGING) || (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT))
            notificationChannel = BATTERY_CHARGING_NOTIFICATION_CHANNEL_ID;
        else if (type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED)
            notificationChannel = BATTERY_FULL_CHARGED_NOTIFICATION_CHANNEL_ID;
        else if (type == NoticeableBatteryEventType.DEVICE_UNPLUGGED)
            notificationChannel = DEVICE_UNPLUGGED_NOTIFICATION_CHANNEL_ID;
        else if (type == NoticeableBatteryEventType.BATTERY_LOW)
            notificationChannel = BATTERY_LOW_NOTIFICATION_CHANNEL_ID;
        else
            notificationChannel = BATTERY_DISCHARGING_NOTIFICATION_CHANNEL_ID;
        LogUtilities.show(this, String.format(
            "%s a '%s' notification with following values: [channel='%s', title='%s', body='%s', cancel-before-repost=%s]",
            (cancel_before_notify || iReceiver.iScreenOn) ? "Displaying" : "Bypassing display of", getNoticeableBatteryEventTypeString(type),
            notificationChannel, title, body.replace("\n", " "), Boolean.toString(cancel_before_notify)));

        // With the screen off, only a changed or restarted notice is shown; same-type updates are
        // still recorded below but not displayed.
        if (cancel_before_notify || iReceiver.isScreenOn()) {
            Object[] data = iReceiver.getServiceNotificationData();
        	String service_notification_title = getSystemNotificationTitle(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health);
        	// getServiceNotificationData returns null until the statistics hold at least one item,
        	// so the placeholder text stays and no actions are added.
        	String service_notification_body = (data == null) ? getString(R.string.battery_data_will_appears_soon) : (String)data[0];
            // The service notification always shows the service creation time, not the event time.
            long service_notification_when = iStartTime;
            // The reset button broadcasts ACTION_RESET_TIME_DATA back to the receiver; the CPU
            // info entry is null, and skipped by getNotification, when no CPU history intent
            // exists. Request codes 1002 and 1003 keep these PendingIntents apart from the content
            // intents, which use the notification ids.
            NotificationCompat.Action actions[] = (data == null) ? null : new NotificationCompat.Action[]{
                new NotificationCompat.Action(0, getString(R.string.reset_now),
                    PendingIntent.getBroadcast(this, 1002, new Intent(ACTION_RESET_TIME_DATA), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)),
                (data[1] == null) ? null : new NotificationCompat.Action(0, getString(R.string.cpu_info),
                    PendingIntent.getActivity(this, 1003, (Intent)data[1], PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            };
            updateServiceNotification(getNotification(SERVICE_NOTIFICATION_CHANNEL_ID, SERVICE_NOTIFICATION_ID, service_notification_title, service_notification_body, icon, service_notification_when, actions));
        }
        // The event is recorded whether or not anything was displayed, so later comparisons see it
        // even while the screen is off.
        NoticeableBatteryEvent last = iLastNoticeableBatteryEvent;
        iLastNoticeableBatteryEvent = new NoticeableBatteryEvent(type, level, temperature, voltage, plugged, charging, fullCharged, chargerType, when);
        LogUtilities.show(this, String.format("Last Noticeable Battery Event updated from %s to %s", (last == null) ? "null" : last.toString(), iLastNoticeableBatteryEvent.toString()));
        // The event notification uses the recorded when, which handlers may carry over from the
        // earlier event so the shown time stays at the start of the notice; the cancel flag is
        // handed to the base class.
        if (cancel_before_notify || iReceiver.isScreenOn())
            updateNotification(OTHER_NOTIFICATION_ID, getNotification(notificationChannel, OTHER_NOTIFICATION_ID, title, body, icon, iLastNoticeableBatteryEvent.when).build(), cancel_before_notify);
    }

    /**
     * Handles the first readings after the plug is pulled. When the preference is set, the
     * statistics restart here; resetTimeData runs onBatteryChanged again, and its in-progress
     * guard skips that nested pass when it concerns the intent already being handled.
     */
    private void onDeviceUnplugged(int status, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int health, long when) {
        if (iResetBatteryInfoNotificationWhenStopCharging)
            iReceiver.resetTimeData();
        // The discharging alarm is scheduled only for the first unplugged event, not for repeats,
        // so the deadline is measured from the moment of unplugging.
        if ((iLastNoticeableBatteryEvent == null) || (iLastNoticeableBatteryEvent.type != NoticeableBatteryEventType.DEVICE_UNPLUGGED))
        	iReceiver.addAlarm(iDelayBeforeNotifyBatteryDischargingAfterDeviceUnplugged, "the delay before notify battery discharging after device unplugged");
        // The charger type comes from the previous, still plugged event, because the current
        // reading reports no charger.
        updateNotifications(NoticeableBatteryEventType.DEVICE_UNPLUGGED, level, temperature, voltage, plugged, charging, fullCharged, (iLastNoticeableBatteryEvent == null) ? 0 : iLastNoticeableBatteryEvent.chargerType, health, when, true);
    }

    /**
     * Within iIntervalBeforeRemindBatteryFullCharged of an earlier full-charged event the reading
     * continues the same notice with the original timestamp; otherwise a reminder alarm is set and
     * the notice is cancelled and reposted. Example: interval 3,600,000 and earlier when
     * 1,000,000: a reading at 4,000,000 continues, one at 4,600,000 reposts and schedules the next
     * reminder.
     */
    private void onBatteryFullCharged(int status, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health, long when) {
    	boolean sameNotification = (iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED) && (iLastNoticeableBatteryEvent.when + iIntervalBeforeRemindBatteryFullCharged > when);
        // This condition is the exact negation of sameNotification, so an alarm is scheduled only
        // when a new notice starts.
        if ((iLastNoticeableBatteryEvent == null) || (iLastNoticeableBatteryEvent.type != NoticeableBatteryEventType.BATTERY_FULL_CHARGED) || (iLastNoticeableBatteryEvent.when + iIntervalBeforeRemindBatteryFullCharged <= when))
        	iReceiver.addAlarm(iIntervalBeforeRemindBatteryFullCharged, "the interval before remind battery full charged");
        updateNotifications(NoticeableBatteryEventType.BATTERY_FULL_CHARGED, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health, sameNotification ? iLastNoticeableBatteryEvent.when : when, sameNotification);
    }

    /**
     * Once a full-charged notice exists, later charging readings keep it. A by-percent notice is
     * promoted to full charged when its delay has passed and the level is still at or above
     * iBatteryFullChargedPercent.
     */
    private void onBatteryCharging(int status, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int chargerType, int health, long when) {
        // Example: threshold 80 and delay 300,000: reaching 80 at elapsed T gives a by-percent
        // notice and an alarm about 301 seconds later; the first reading handled at or after T +
        // 300,000 is promoted.
        boolean full_charged = level >= iBatteryFullChargedPercent;

        if ((iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED))
            onBatteryFullCharged(status, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health, when);
        else if ((iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT) && (iLastNoticeableBatteryEvent.when + iDelayBeforeNotifyBatteryFullChargedByPercent <= when) && full_charged)
            onBatteryFullCharged(status, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health, when);
        else {
	    	// The alarm is set only on the first crossing of the threshold, so repeated readings
	    	// above it do not push the promotion back.
	    	if (full_charged && ((iLastNoticeableBatteryEvent == null) || (iLastNoticeableBatteryEvent.type != NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT)))
	    		iReceiver.addAlarm(iDelayBeforeNotifyBatteryFullChargedByPercent, "the delay before notify battery full charged by percent");
	    	// Continuing by-percent readings keep the original timestamp, which the promotion
	    	// check above measures from; a plain charging reading always takes the new time.
	    	boolean sameNotification = full_charged && (iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT);
	    	updateNotifications(full_charged ? NoticeableBatteryEventType.BATTERY_FULL_CHARGED_BY_PERCENT : NoticeableBatteryEventType.BATTERY_CHARGING, level, temperature, voltage, plugged, charging, fullCharged, chargerType, health, sameNotification ? iLastNoticeableBatteryEvent.when : when, true);
        }
    }

    /**
     * Handles a reading that is neither unplugged, full nor charging. While the unplugged notice
     * is younger than its delay and the level is unchanged, nothing is updated, so that notice
     * stays up. A level equal to iBatteryLowPercent already counts as low.
     */
    private void onBatteryDischarging(int status, int level, float temperature, float voltage, boolean plugged, boolean charging, boolean fullCharged, int health, long when) {
        if ((iLastNoticeableBatteryEvent == null) || (iLastNoticeableBatteryEvent.type != NoticeableBatteryEventType.DEVICE_UNPLUGGED) || (iLastNoticeableBatteryEvent.level != level) || (iLastNoticeableBatteryEvent.when + iDelayBeforeNotifyBatteryDischargingAfterDeviceUnplugged <= when)) {
	    	// Just after a full-charged notice at the same level, the discharging notice is
	    	// deferred by an alarm for the rest of the delay. Example: full at 1,000,000, delay
	    	// 600,000, reading at 1,200,000 schedules about 400,000 ms ahead, plus the 1,000 ms
	    	// addAlarm adds.
	    	if ((iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.type == NoticeableBatteryEventType.BATTERY_FULL_CHARGED) && (iLastNoticeableBatteryEvent.level == level) && ((iLastNoticeableBatteryEvent.when + iDelayBeforeNotifyBatteryDischargingAfterBatteryFullCharged) > when))
	    		iReceiver.addAlarm(iLastNoticeableBatteryEvent.when + iDelayBeforeNotifyBatteryDischargingAfterBatteryFullCharged - when, "the delay before notify battery discharging after battery full charged");
	    	else
	    		updateNotifications((level <= iBatteryLowPercent) ? NoticeableBatteryEventType.BATTERY_LOW : NoticeableBatteryEventType.BATTERY_DISCHARGING, level, temperature, voltage, plugged, charging, fullCharged, 0, health, when, true);
    	}
    }

    /**
     * Order matters: unplugging is detected first, as now unplugged while the last event was
     * plugged, then a FULL status, then charging, and anything else is discharging. A FULL status
     * right after the plug is pulled is therefore handled as unplugged.
     */
    private void updateNotifications(int status, int level, float temperature, float voltage, boolean plugged, boolean charging, int chargerType, int health, long when) {
    	LogUtilities.show(this, String.format("Received battery event with values [status='%s' (%d), level=%d%%, plugged=%s, charging=%s, health=%s]", Common.getBatteryStatusLabel(this, status), status, level, Boolean.toString(plugged), Boolean.toString(charging), Common.getBatteryHealthLabel(this, health)));
    	boolean full_charged = status == BatteryManager.BATTERY_STATUS_FULL;

    	if ((! plugged) && (iLastNoticeableBatteryEvent != null) && (iLastNoticeableBatteryEvent.plugged))
    		onDeviceUnplugged(status, level, temperature, voltage, plugged, charging, full_charged, health, when);
        else if (full_charged)
            onBatteryFullCharged(status, level, temperature, voltage, plugged, charging, full_charged, chargerType, health, when);
        else if (charging)
            onBatteryCharging(status, level, temperature, voltage, plugged, charging, full_charged, chargerType, health, when);
        else
            onBatteryDischarging(status, level, temperature, voltage, plugged, charging, full_charged, health, when);
    }

    /**
     * Entry point from the receiver, synchronized on the service so readings are handled one at a
     * time. Null intents and readings with unknown status are dropped without touching the last
     * event; otherwise the current elapsed time becomes the event time.
     */
    protected synchronized void updateNotifications(Intent batteryChangedIntent) {
    	if (batteryChangedIntent != null) {
            int status = NotificationsServiceBroadcastReceiver.getBatteryStatus(batteryChangedIntent);
            if (status != BatteryManager.BATTERY_STATUS_UNKNOWN)
                updateNotifications(status, BatteryIntentBroadcastReceiver.getBatteryChargeLevel(batteryChangedIntent), BatteryIntentBroadcastReceiver.getBatteryTemperature(batteryChangedIntent), BatteryIntentBroadcastReceiver.getBatteryVoltage(batteryChangedIntent), BatteryIntentBroadcastReceiver.isBatteryPlugged(batteryChangedIntent), BatteryIntentBroadcastReceiver.isBatteryCharging(batteryChangedIntent), BatteryIntentBroadcastReceiver.getBatteryPlugChargerType(batteryChangedIntent), BatteryIntentBroadcastReceiver.getBatteryHealth(batteryChangedIntent), SystemClock.elapsedRealtime());
        }
    }

    /**
     * Inner receiver that reads and writes the service's fields directly. It keeps screen and
     * battery statistics, keeps an alarm running while the screen is on, and turns every relevant
     * broadcast into an onBatteryChanged pass.
     */
    private class NotificationsServiceBroadcastReceiver extends BatteryIntentBroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener, EnhancedAlarmsReceiver.OnAlarm {
    	/**
    	 * Seeded from PowerManager.isInteractive in the constructor, then kept current by the
    	 * screen on and off broadcasts.
    	 */
    	private boolean iScreenOn = true;
    	/**
    	 * Elapsed time when addAlarm last scheduled; onBatteryChanged compares it with its own
    	 * start time to tell whether the pass already scheduled one.
    	 */
    	private long iLastAddedAlarmTime = 0;
        /**
         * Intent currently being processed, used to skip nested onBatteryChanged calls for the
         * same intent object; cleared when the pass ends.
         */
        private Intent iCurrentlyInProcessBatteryIntent = null;
    	/**
    	 * Statistics since the last reset, rebuilt by initializeTimeData from enable and
    	 * resetTimeData.
    	 */
    	private NotificationsServiceBroadcastReceiverTimeData iTimeData = null;
        private Intent iCpuHistoryActivityIntent;
    	private CpuInfo iCpuInfo;

    	/**
    	 * Accumulates statistics from one reset point: screen-on time, awake time, and battery
    	 * percentage points gained and lost.
    	 */
    	private class NotificationsServiceBroadcastReceiverTimeData {
            public final long start_time;
            /**
             * uptimeMillis stops during deep sleep, so the difference from this value is time the
             * device was awake.
             */
            public final long active_time_at_start_time;
            public long screen_on_time;
            /**
             * Elapsed time the current screen-on period began, or 0 while the screen is off.
             */
            private long iScreenOnStart;
            private int iBatteryLevel;
            public final int start_battery_level;
            private int iEarnedBattery;
            private int iConsumedBattery;
            public final HashMap<Integer, Long> cpu_history;

            NotificationsServiceBroadcastReceiverTimeData(HashMap<Integer, Long> cpu_history, boolean screen_on, Intent batteryIntent) {
                this.start_time = SystemClock.elapsedRealtime();
                this.active_time_at_start_time = SystemClock.uptimeMillis();
                this.screen_on_time = 0l;
                this.iScreenOnStart = screen_on ? this.start_time : 0l;
                this.iBatteryLevel = start_battery_level = getBatteryChargeLevel(batteryIntent);
                this.iEarnedBattery = 0;
                this.iConsumedBattery = 0;
                this.cpu_history = cpu_history;
            }

            NotificationsServiceBroadcastReceiverTimeData(boolean screen_on, Intent batteryIntent) {
                // CPU history is captured only when CpuInfo reports a connection; otherwise it is
                // null and no CPU info button appears.
                this(iCpuInfo.isConnected() ? iCpuInfo.getCoreHistorySecure(0) : null, screen_on, batteryIntent);
            }

            /**
             * Closes any open screen-on period, adding its length, then opens a new one if the
             * screen is on. Example: a period begun at 10,000 and a call at 70,000 add 60,000 and
             * restart at 70,000, so repeated calls from onBatteryChanged fold time in without
             * counting it twice.
             */
            public synchronized void onScreenEvent(boolean screen_on) {
                long current_time = SystemClock.elapsedRealtime();
                if (iScreenOnStart > 0) screen_on_time += current_time - iScreenOnStart;
                iScreenOnStart = screen_on ? current_time : 0l;
            }

            /**
             * Splits each level change into consumed or earned points. Example: 50 to 48 adds 2
             * consumed, then 48 to 51 adds 3 earned. A negative stored level is replaced without
             * counting a change.
             */
            public synchronized void onBatteryEvent(Intent batteryIntent) {
                int level = getBatteryChargeLevel(batteryIntent);
                if (iBatteryLevel != level) {
                    if (iBatteryLevel >= 0) {
                        if (iBatteryLevel > level) iConsumedBattery += iBatteryLevel - level;
                        else iEarnedBattery += level - iBatteryLevel;
                    }
                    iBatteryLevel = level;
                }
            }

            /**
             * Formats a duration with its share of the time since start_time, clamped to 0 to 100
             * percent; a whole share uses the integer format. Example: 30 minutes of 120 gives 25
             * in integer form; with no elapsed time the share is 0%.
             */
            private String getTimeString(int string_resource, long value) {
                long total_time = SystemClock.elapsedRealtime() - start_time;
                String percentage = null;
                if (total_time > 0) {
                    float p = Common.getValueInsideLimits((float)(100l * value) / total_time, 0, 100);
                    if (p % 1 == 0) percentage = getString(R.string.percent_int, (int)p);
                    else percentage = getString(R.string.percent_float, p);
                }
        		return CpuInfoActivity.Utilities.getTimeString(getBaseContext(), value, string_resource, 0, true, false, (percentage == null) ? "0%" : percentage);
        	}

            /**
             * Screen-on and awake times appear only after exceeding one minute, then consumed
             * and/or earned points, then a since clause with start date, elapsed time and start
             * level. Returns null when no item qualified, for example in the first minute after a
             * reset with no level change.
             */
            public String getText() {
                long current_time = SystemClock.elapsedRealtime();
                long current_uptime = SystemClock.uptimeMillis();
                StringBuffer text = new StringBuffer();
        		if (screen_on_time > 60000) {
                    text.append(getTimeString(R.string.screen_on_time, screen_on_time));
                    text.append(getString(R.string.system_notification_items_separator));
        		}
                if (current_uptime - active_time_at_start_time > 60000) {
                    text.append(getTimeString(R.string.active_time, current_uptime - active_time_at_start_time));
                    text.append(getString(R.string.system_notification_items_separator));
                }
        		if ((iConsumedBattery > 0) && (iEarnedBattery > 0)) {
        			text.append(getString(R.string.consumed_and_earned_battery, iConsumedBattery, iEarnedBattery));
                    text.append(getString(R.string.system_notification_items_separator));
        		} else if (iConsumedBattery > 0) {
        			text.append(getString(R.string.consumed_battery, iConsumedBattery));
                    text.append(getString(R.string.system_notification_items_separator));
        		} else if (iEarnedBattery > 0) {
        			text.append(getString(R.string.earned_battery, iEarnedBattery));
        			text.append(getString(R.string.system_notification_items_separator));
        		}
                if (text.length() != 0)
                    text.append(getString(R.string.system_notification_items_separator)).append(getString(R.string.since_datetime,
                        DateTimeUtilities.getDateTimeString(getBaseContext(), R.string.datetime, Common.convertSystemElapsedTimeToCurrentTime(start_time), false, true, false),
                        getTimeString(0, current_time - start_time), start_battery_level));
        		return (text.length() == 0) ? null : text.toString();
        	}
    	}

        public NotificationsServiceBroadcastReceiver(Context context) {
        	super(context);
        	// The screen broadcasts only report later changes, so the starting screen state is
        	// read from the power manager.
        	iScreenOn = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        	iCpuInfo = new CpuInfo(getBaseContext());
    	}

    	private void onScreenOn() {
    		if (iTimeData != null) iTimeData.onScreenEvent(true);
    	}

    	private void onScreenOff() {
    		if (iTimeData != null) iTimeData.onScreenEvent(false);
    	}

    	@Override
    	public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'",  action));
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                iScreenOn = true;
                onBatteryChanged(getCurrentBatteryIntent(), getPreviousBatteryIntent());
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                iScreenOn = false;
                onScreenOff();
            } else if (ACTION_OPEN_BATTERY_USAGE_ACTIVITY.equals(action)) Common.openBatteryUsageActivity(context);
            else if (ACTION_RESET_TIME_DATA.equals(action)) resetTimeData();
            else super.onReceive(context, intent);
    	}

    	/**
    	 * Starts fresh statistics; when CPU history was captured, an intent for CpuInfoActivity is
    	 * prepared with that snapshot and the start time, flagged as a new task, for the service
    	 * notification's CPU info button.
    	 */
    	private void initializeTimeData(Intent batteryIntent) {
            iTimeData = new NotificationsServiceBroadcastReceiverTimeData(iScreenOn, batteryIntent);
            HashMap<Integer, Long> cpu_history = iTimeData.cpu_history;
            iCpuHistoryActivityIntent = (cpu_history == null) ? null : new Intent(getBaseContext(), CpuInfoActivity.class).
                putExtra("cpu-history-start", cpu_history).
                putExtra("start-time", Long.valueOf(iTimeData.start_time)).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}

    	/**
    	 * Restarts statistics from the current battery reading and runs a pass so the notification
    	 * shows the reset at once.
    	 */
    	private void resetTimeData() {
    		Intent intent = getCurrentBatteryIntent();
            initializeTimeData(intent);
            onBatteryChanged(intent, getPreviousBatteryIntent());
    	}

        @Override
        protected synchronized void onBatteryLow() {
            LogUtilities.show(this, String.format("Received event 'OnBatteryLow'"));
            Intent currentBatteryIntent = getCurrentBatteryIntent();
            if (currentBatteryIntent != null) {
                int level = getBatteryChargeLevel(currentBatteryIntent);
                if (level != iBatteryLowPercent) {
                    iBatteryLowPercent = level;
                    ApplicationPreferences.putInteger(getBaseContext(), "battery-low-percent", iBatteryLowPercent);
                    onBatteryChanged(currentBatteryIntent, getPreviousBatteryIntent());
                }
            }
        }

        @Override
        protected synchronized void onBatteryChanged(Intent batteryIntent, Intent batteryChangedIntent) {
            if (iCurrentlyInProcessBatteryIntent != batteryIntent) {
                iCurrentlyInProcessBatteryIntent = batteryIntent;
                long current_time = SystemClock.elapsedRealtime();
                if (iScreenOn) onScreenOn();
                if (iTimeData != null) iTimeData.onBatteryEvent(batteryIntent);
                updateNotifications(batteryIntent);
                // A handler that called addAlarm during updateNotifications left
                // iLastAddedAlarmTime at or after current_time, so this generic alarm is skipped
                // for that pass.
                if ((current_time > iLastAddedAlarmTime) && (iScreenOn)) addAlarm();
                iCurrentlyInProcessBatteryIntent = null;
            }
    	}

    	@Override
    	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    		if ("battery-low-percent".equals(key))
    			iBatteryLowPercent = ApplicationPreferences.getInteger(getBaseContext(), "battery-low-percent", ApplicationPreferences.BATTERY_LOW_PERCENT_DEFAULT);
    		else if ("battery-charged-percent".equals(key))
    			iBatteryFullChargedPercent = ApplicationPreferences.getInteger(getBaseContext(), "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT);
            else if ("delay-before-notify-battery-charged-by-percent".equals(key))
                iDelayBeforeNotifyBatteryFullChargedByPercent = ApplicationPreferences.getLong(getBaseContext(), "delay-before-notify-battery-charged-by-percent", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_CHARGED_BY_PERCENT_DEFAULT);
            else if ("interval-before-remind-battery-full-charged".equals(key))
                iIntervalBeforeRemindBatteryFullCharged = ApplicationPreferences.getLong(getBaseContext(), "interval-before-remind-battery-full-charged", ApplicationPreferences.INTERVAL_BEFORE_REMIND_BATTERY_FULL_CHARGED_DEFAULT);
            else if ("delay-before-notify-battery-discharging-after-device-unplugged".equals(key))
                iDelayBeforeNotifyBatteryDischargingAfterDeviceUnplugged = ApplicationPreferences.getLong(getBaseContext(), "delay-before-notify-battery-discharging-after-device-unplugged", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_DEVICE_UNPLUGGED_DEFAULT);
            else if ("delay-before-notify-battery-discharging-after-battery-full-charged".equals(key))
                iDelayBeforeNotifyBatteryDischargingAfterBatteryFullCharged = ApplicationPreferences.getLong(getBaseContext(), "delay-before-notify-battery-discharging-after-battery-full-charged", ApplicationPreferences.DELAY_BEFORE_NOTIFY_BATTERY_DISCHARGING_AFTER_BATTERY_FULL_CHARGED_DEFAULT);
            else if ("reset-battery-info-notification-when-stop-charging".equals(key))
                iResetBatteryInfoNotificationWhenStopCharging = ApplicationPreferences.getBoolean(getBaseContext(), "reset-battery-info-notification-when-stop-charging", ApplicationPreferences.RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_DEFAULT);
    		LogUtilities.show(this, "Received 'onSharedPreferencesChanged' event");
            onBatteryChanged(getCurrentBatteryIntent(), getPreviousBatteryIntent());
    	}

    	@Override
    	public void onAlarm(String name, Object data) {
    		if (NotificationsServiceBroadcastReceiver.class.getName().equals(name))
                onBatteryChanged(getCurrentBatteryIntent(), getPreviousBatteryIntent());
    	}

    	/**
    	 * While the screen is on, a longer delay is shortened to the time left in the current
    	 * wall-clock minute, and one second is added on scheduling so the alarm fires just after
    	 * the boundary or deadline. Example: 45,000 ms into the minute and a request of 300,000
    	 * give 15,000, scheduled at 16,000.
    	 */
    	public void addAlarm(long delay, String reason) {
            // While the screen is on, wake up at least at the start of every minute
            if (iScreenOn) {
                long delay_next_minute = (60 * 1000) - (System.currentTimeMillis() % (60 * 1000));
                if (delay_next_minute < delay) {
                    delay = delay_next_minute;
                    reason = "next minute start";
                }
            }
    		LogUtilities.show(this, String.format("Scheduling an alarm in %d seconds due to %s", (delay+1000)/1000, reason));
            EnhancedAlarmsReceiver.schedule(getBaseContext(), NotificationsServiceBroadcastReceiver.class.getName(), this, delay + 1000);
    		iLastAddedAlarmTime = SystemClock.elapsedRealtime();
    	}

    	/**
    	 * Both callers check iScreenOn first, so Long.MAX_VALUE is always replaced by the
    	 * next-minute delay.
    	 */
    	private void addAlarm() {
    		addAlarm(Long.MAX_VALUE, null);
    	}

        /**
         * Both overrides delegate unchanged to the base receiver.
         */
        @Override
        protected Intent getCurrentBatteryIntent() {
            return super.getCurrentBatteryIntent();
        }

        @Override
        protected Intent getPreviousBatteryIntent() {
            return super.getPreviousBatteryIntent();
        }

        @Override
        public synchronized void enable() {
            ApplicationPreferences.getPreferences(getBaseContext()).registerOnSharedPreferenceChangeListener(this);
            iCpuInfo.connect();
            initializeTimeData(getCurrentBatteryIntent());
            enable(new String[]{ Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, ACTION_OPEN_BATTERY_USAGE_ACTIVITY, ACTION_RESET_TIME_DATA });
            if (iScreenOn) addAlarm();
        }

        @Override
        public synchronized void disable() {
    	    iCpuInfo.disconnect();
            ApplicationPreferences.getPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
            EnhancedAlarmsReceiver.cancel(getBaseContext(), NotificationsServiceBroadcastReceiver.class.getName());
            super.disable();
    	}

        public boolean isScreenOn() {
        	return iScreenOn;
        }

        /**
         * Returns null when there is no statistics text; otherwise the text and the CPU history
         * intent, which may itself be null.
         */
        public Object[] getServiceNotificationData() {
        	String text = null;
        	Intent intent = null;
            if (iTimeData != null) {
                text = iTimeData.getText();
                intent = iCpuHistoryActivityIntent;
            }
            return text == null ? null : new Object[] { text, intent };
        }
    }

    /**
     * Explicit intent used both to start and to stop the service.
     */
    private static Intent getAutoStartIntent(Context context) {
        return new Intent(context, NotificationsService.class);
    }

    /**
     * Starts the service, after delay, only if enabled and not running, and stops it only if
     * running and disabled; in the other two cases nothing changes.
     */
    public static void setRunningStatus(Context context, long delay) {
    	Intent intent = getAutoStartIntent(context);
    	boolean running = ServiceUtilities.isRunning(context, NotificationsService.class);
        boolean enabled = ApplicationPreferences.getBoolean(context, "enable-battery-notifications", ApplicationPreferences.ENABLE_BATTERY_NOTIFICATIONS_DEFAULT);
    	if ((! running) && enabled) ForegroundService.start(context, intent, delay, SERVICE_NOTIFICATION_ID);
    	else if ((running) && (! enabled)) context.stopService(intent);
    }

    public static void setRunningStatus(Context context) {
    	setRunningStatus(context, 0);
    }

    @Override
    protected long getDelayBeforeStartServiceAfterTaskRemoved() { return DELAY_BEFORE_START_SERVICE_AFTER_TASK_REMOVED; }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }
}
