/*
 * Tests how EnhancedAlarmsReceiver multiplexes tagged alarms over a single AlarmManager alarm and
 * dispatches them to listeners and observers. advance() moves the main looper clock and fires the
 * scheduled alarm by hand once it is due. The receiver's pending tags and observers outlive each
 * test, so cancel() clears them afterwards.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	private final Context iContext = RuntimeEnvironment.getApplication();
	private final List<String> iFired = new ArrayList<>();
	/**
	 * Records tag:object for each dispatch, so the test can see which object came back with which
	 * tag.
	 */
	private final EnhancedAlarmsReceiver.OnAlarm iListener = (tag, object) -> iFired.add(tag + ":" + object);
	/**
	 * Records only the tag, marked so observer calls can be told apart from listener calls.
	 */
	private final EnhancedAlarmsReceiver.OnAlarm iObserver = (tag, object) -> iFired.add("observed " + tag);

	@After
	public void cancel() {
		// Pending tags and the observer would otherwise carry into the next test.
		for (String tag : new String[] { "first", "second", "third" }) EnhancedAlarmsReceiver.cancel(iContext, tag);
		EnhancedAlarmsReceiver.unsetObserver(iObserver);
	}

	private ShadowAlarmManager alarmManager() { return shadowOf((AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE)); }

	/** Lets time pass and fires the alarm AlarmManager holds when it falls due. */
	private void advance(long milliseconds) {
		// idleFor moves SystemClock forward, but ShadowAlarmManager never fires alarms by itself,
		// so the next one is fired here if due, and idle() runs the work it posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		ShadowAlarmManager.ScheduledAlarm alarm = alarmManager().peekNextScheduledAlarm();
		if ((alarm != null) && (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime())) {
			alarmManager().fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void onlyTheEarliestAlarmIsScheduledAndDueOnesAreDispatched() {
		long now = SystemClock.elapsedRealtime();
		EnhancedAlarmsReceiver.setObserver(iObserver, "second");
		EnhancedAlarmsReceiver.schedule(iContext, "first", "a", iListener, 5000);
		EnhancedAlarmsReceiver.schedule(iContext, "second", "b", iListener, 2000);
		// Three tags go in at 5 s, 2 s and 2 s, but AlarmManager holds one alarm, set for the
		// earliest due time, now + 2000.
		EnhancedAlarmsReceiver.schedule(iContext, "third", "c", iListener, 2000);
		assertEquals(1, alarmManager().getScheduledAlarms().size());
		assertEquals(now + 2000, alarmManager().peekNextScheduledAlarm().getTriggerAtMs());
		advance(2000);
		// Both 2 s tags are dispatched in one firing, and the observer set for "second" sees only
		// that tag; sorting keeps the check independent of dispatch order.
		iFired.sort(null);
		assertEquals(List.of("observed second", "second:b", "third:c"), iFired);
		// After dispatching, the single alarm moves to the remaining tag's due time.
		assertEquals(now + 5000, alarmManager().peekNextScheduledAlarm().getTriggerAtMs());
		EnhancedAlarmsReceiver.cancel(iContext, "first");
		// Cancelling the last pending tag removes the AlarmManager alarm as well, so advancing
		// past 5 s fires nothing.
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		advance(5000);
		assertEquals(3, iFired.size());
	}

	@Test
	public void alarmsAreExactOnlyWhenAllowed() {
		// Without exact-alarm permission the scheduled alarm is not allow-while-idle; once it is
		// granted, the next one is.
		EnhancedAlarmsReceiver.schedule(iContext, "first", iListener, 1000);
		assertFalse(alarmManager().peekNextScheduledAlarm().isAllowWhileIdle());
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		EnhancedAlarmsReceiver.schedule(iContext, "second", iListener, 1000);
		assertTrue(alarmManager().peekNextScheduledAlarm().isAllowWhileIdle());
	}

	@Test
	public void anObserverOfEveryTagSeesAlarmsWithoutAListener() {
		// A null tag observes every tag, and it is still called when an alarm has no listener.
		EnhancedAlarmsReceiver.setObserver(iObserver, null);
		EnhancedAlarmsReceiver.schedule(iContext, "first", null, 1000);
		advance(1000);
		assertEquals(List.of("observed first"), iFired);
		// After unsetting with the same null tag, later alarms reach no one.
		EnhancedAlarmsReceiver.unsetObserver(iObserver, null);
		EnhancedAlarmsReceiver.schedule(iContext, "second", null, 1000);
		advance(1000);
		assertEquals(1, iFired.size());
	}
}
