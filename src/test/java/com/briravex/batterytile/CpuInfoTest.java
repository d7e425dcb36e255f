package com.briravex.batterytile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.briravex.batterytile.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the CPU info screen against the time_in_state file of core 0, opened either from the
 * battery notification's CPU info action or directly. AsyncTasks run on the calling thread and
 * each open idles the main looper, so the list is filled before any assertion. The PhoneFile rule
 * restores the file after each test, since one test deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {
	@Rule
	public final PhoneFile iTimeInState = new PhoneFile("sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
	private ActivityController<CpuInfoActivity> iController;

	@Before
	public void runTasksAtOnce() {
		// Replaces the AsyncTask executor with direct execution, so loading ends within the call
		// that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The intent of the CPU info action of the battery notification, as the service posts it. */
	private static Intent cpuInfoAction() {
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The service starts at 45% charging; the notification read after the 46% broadcast, 59.9
		// seconds on, is expected to carry the CPU info action as its second action.
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, BatteryManager.BATTERY_PLUGGED_AC));
		NotificationsService service = Robolectric.buildService(NotificationsService.class).create().startCommand(0, 1).get();
		advance(59900);
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 46, BatteryManager.BATTERY_PLUGGED_AC));
		Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		// The service is destroyed once its action intent is saved, so it does not keep running
		// into the screen under test.
		service.onDestroy();
		return shadowOf(notification.actions[1].actionIntent).getSavedIntent();
	}

	private CpuInfoActivity open(Intent intent) {
		iController = Robolectric.buildActivity(CpuInfoActivity.class, intent).setup();
		// Idling lets work posted during setup finish before the activity is handed back.
		idle();
		return iController.get();
	}

	/** Each row as "frequency|time|percent". */
	private static List<String> rows(CpuInfoActivity activity) {
		ListView list = activity.findViewById(R.id.cpu_history);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.frequency)).getText() + "|" + ((TextView) row.findViewById(R.id.time)).getText() + "|" + ((TextView) row.findViewById(R.id.percent_text)).getText());
		}
		return rows;
	}

	@Test
	public void listsCoreZeroSinceTheResetThenSinceBoot() {
		CpuInfoActivity activity = open(cpuInfoAction());
		// Opened from the action, the list covers the time since the reset: every frequency shows
		// zero and deep sleep holds the whole 100%.
		assertEquals(Arrays.asList("1804 MHz|0 seconds|0.0%", "1497 MHz|0 seconds|0.0%", "1017 MHz|0 seconds|0.0%", "576 MHz|0 seconds|0.0%", "300 MHz|0 seconds|0.0%",
				"Active|0 seconds|0.0%", "Deep sleep|40 seconds|100.0%"), rows(activity));
		assertTrue(activity.getTitle().toString().startsWith("Since "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.since).getVisibility());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.show_cpu_history_since_boot));
		idle();
		// Since boot, each percent is of active plus deep sleep together: the five frequency rows
		// add to Active's 20 seconds and 33.2%, and Active plus Deep sleep's 66.8% make 100%.
		assertEquals(Arrays.asList("1804 MHz|1 second|1.7%", "1497 MHz|2 seconds|3.3%", "1017 MHz|3 seconds|5.0%", "576 MHz|4 seconds|6.6%", "300 MHz|10 seconds|16.6%",
				"Active|20 seconds|33.2%", "Deep sleep|40 seconds|66.8%"), rows(activity));
		Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		assertTrue(menu.findItem(R.id.show_cpu_history_since_boot).isChecked());
		assertFalse(menu.findItem(R.id.show_cpu_history_since_reset).isChecked());
	}

	@Test
	public void titleOfAnotherYearShowsTheFullYear() {
		Intent intent = cpuInfoAction();
		// Moving the clock 400 days past the reset puts the reset time in another year, so the
		// title must carry the year.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(400));
		String title = open(intent).getTitle().toString();
		assertTrue(title, title.matches("Since \\w{3} \\d{1,2}, 20\\d\\d, \\d{1,2}:\\d{2}\\W[AP]M"));
	}

	@Test
	public void swipeRefreshesAndUnreadableFilesShowTheError() throws IOException {
		CpuInfoActivity activity = open(new Intent(app(), CpuInfoActivity.class));
		assertEquals(7, rows(activity).size());
		// Deleting the file makes the next refresh fail to read it, which empties the list and
		// shows the error.
		Files.delete(iTimeInState.path);
		activity.onRefresh();
		idle();
		assertEquals(0, rows(activity).size());
		assertEquals(activity.getString(R.string.processor_history_file_is_empty_or_not_readable), ((TextView) activity.findViewById(R.id.error_description)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
	}

	@Test
	public void leavingTheScreenClosesIt() {
		CpuInfoActivity activity = open(new Intent(app(), CpuInfoActivity.class));
		// Pausing alone is enough to finish the screen.
		iController.pause();
		assertTrue(activity.isFinishing());
	}
}
