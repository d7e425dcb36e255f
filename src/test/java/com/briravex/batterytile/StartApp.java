/*
 * Runs the whole app as a demo rather than checking anything. It turns -D properties into one
 * battery broadcast, opens the settings screen and answers its prompts, then runs any
 * NotificationsService start by hand. It then binds the tile service, prints the tile and every
 * posted notification, and saves a PNG of the screen to the path given by -Dscreenshot. The order
 * matters: the prompts are answered first because one of them decides whether NotificationsService
 * is started at all.
 */
package com.briravex.batterytile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static com.briravex.batterytile.Host.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README), not a test: runs the app as Android would on the battery state given by the
 * system properties level, status, plugged, temperature, voltage and health, answers its start-up
 * prompts as a user, and prints what the tile and the notifications show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * A name's position equals the BatteryManager constant it stands for (charging is 2, wireless
	 * is 4, cold is 7); "" fills positions with no name.
	 */
	private static final List<String> STATUSES = Arrays.asList("", "unknown", "charging", "discharging", "not-charging", "full");
	private static final List<String> PLUGS = Arrays.asList("none", "ac", "usb", "", "wireless");
	private static final List<String> HEALTHS = Arrays.asList("", "unknown", "good", "overheat", "dead", "over-voltage", "failure", "cold");

	/**
	 * Returns the position of the property's value, so -Dstatus=charging gives 2. A missing
	 * property or an unknown name gives -1, and the exception lists the names that are accepted.
	 */
	private static int choice(String property, List<String> names) {
		int index = names.indexOf(System.getProperty(property));
		if (index < 0) throw new IllegalArgumentException(String.format("-D%s takes one of %s", property, names));
		return index;
	}

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// level, temperature and voltage are parsed as plain integers; a missing value makes
		// parseInt throw.
		Intent batteryState = battery(choice("status", STATUSES), Integer.parseInt(System.getProperty("level")), choice("plugged", PLUGS),
				Integer.parseInt(System.getProperty("temperature")), Integer.parseInt(System.getProperty("voltage")), choice("health", HEALTHS));
		send(batteryState);
		System.out.println("Battery: " + batteryState.getExtras());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Grants the permission only if the screen asked for one, and sends the answer back under
		// the same request code.
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			System.out.println("Prompt: the notification permission, allowed");
			shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
			activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
		}
		// Cancels at most three dialogs. After each one a pause and resume brings the next, since
		// prompts come one per resume. The loop stops once the latest dialog is no longer showing.
		for (int prompt = 0; prompt < 3; prompt++) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if ((dialog == null) || ! dialog.isShowing()) break;
			System.out.println("Prompt: " + ((TextView) dialog.findViewById(R.id.description)).getText() + " Cancelled");
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			controller.pause().resume();
			idle();
		}

		// Robolectric only records started services, so NotificationsService is built and started
		// with startId 1 to make it post its notifications.
		for (Intent started : shadowOf(app()).getAllStartedServices()) {
			System.out.println("Service started: " + started.getComponent().getShortClassName());
			if (NotificationsService.class.getName().equals(started.getComponent().getClassName()))
				Robolectric.buildService(NotificationsService.class, started).create().startCommand(0, 1);
		}
		idle();

		// Binding, then onTileAdded and onStartListening, makes the tile draw the current battery
		// state before it is read.
		ServiceController<MainService> tile = Robolectric.buildService(MainService.class, tileBinding()).create();
		tile.bind();
		tile.get().onTileAdded();
		tile.get().onStartListening();
		Tile shown = tile.get().getQsTile();
		System.out.printf("Tile: label \"%s\", subtitle %s, %s%n", shown.getLabel(), shown.getSubtitle() == null ? "none" : "\"" + shown.getSubtitle() + "\"", shown.getState() == Tile.STATE_ACTIVE ? "active" : "inactive");

		// Newlines in a notification's text are printed as " | " so that each notification stays
		// on one line.
		for (Notification notification : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.printf("Notification on %s: %s | %s%n", notification.getChannelId(), notification.extras.getCharSequence(Notification.EXTRA_TITLE),
					String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " | "));

		View screen = activity.getWindow().getDecorView();
		// The decor view already has its size after setup(); the NATIVE graphics mode is what
		// makes draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream file = new FileOutputStream(System.getProperty("screenshot"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Settings screen: " + System.getProperty("screenshot"));
	}
}
