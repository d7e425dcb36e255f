package com.briravex.batterytile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android and the phone hand the app, for the tests: battery broadcasts, the clock, alarms
 * and the Quick Settings host that binds the tile.
 */
final class Host {
	static Application app() { return RuntimeEnvironment.getApplication(); }

	static Intent battery(int status, int level, int plugged) {
		return battery(status, level, plugged, 315, 4200, BatteryManager.BATTERY_HEALTH_GOOD);
	}

	static Intent battery(int status, int level, int plugged, int temperature, int voltage, int health) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_HEALTH, health);
	}

	/** The system's sticky battery broadcast, delivered. */
	static void send(Intent battery) {
		app().sendStickyBroadcast(battery);
		idle();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Lets time pass, running what falls due on the main thread and the alarms that fall due. */
	static void advance(long milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		ShadowAlarmManager alarms = alarms();
		ShadowAlarmManager.ScheduledAlarm alarm;
		while (((alarm = alarms.peekNextScheduledAlarm()) != null) && (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime())) {
			alarms.fireAlarm(alarm);
			idle();
		}
	}

	static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }

	/** Binds the tile as the Quick Settings host does; the host starts the tile's activity intents. */
	static Intent tileBinding() {
		Binder binder = new Binder();
		IQSService host = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(), new Class<?>[] { IQSService.class }, (proxy, method, args) -> {
			if (method.getName().equals("startActivity")) ((PendingIntent) args[1]).send();
			if (method.getName().equals("asBinder")) return binder;
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		binder.attachInterface(host, "android.service.quicksettings.IQSService");
		return new Intent(TileService.ACTION_QS_TILE).putExtra("service", binder).putExtra("token", new Binder());
	}

	/** A file of the phone stand-in (stubs/phone) that a test may change; it is put back after each test. */
	static final class PhoneFile extends ExternalResource {
		final Path path;
		private byte[] iSaved;

		PhoneFile(String name) { path = Paths.get(System.getenv("PHONE_ROOT"), name); }

		@Override
		protected void before() throws IOException { iSaved = Files.readAllBytes(path); }

		@Override
		protected void after() {
			try {
				Files.write(path, iSaved);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
