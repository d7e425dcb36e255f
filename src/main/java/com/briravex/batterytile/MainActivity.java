/*
 * Provides the settings screen for a battery tile and a battery notification. onCreate copies each
 * stored preference into its control, and each listener writes the control's value back. Most
 * listeners then redraw a preview tile icon from the current battery broadcast. onResume enables a
 * battery receiver and runs a startup sequence: a notification-permission prompt, then an
 * exact-alarm prompt, then a background vendor check that may show an advice dialog. Once the last
 * step has run, that sequence is skipped. onPause disables the receiver, so the preview updates
 * only while the screen is visible.
 */
package com.briravex.batterytile;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.CheckVendorAndroidVersion;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.util.Arrays;

/**
 * A single activity instance serves as the listener for clicks, long clicks, checkboxes, the radio
 * group, the spinner and both seek bars, so each handler branches on the id of the view that
 * called it.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Request code for the notification permission asked during startup; its result resumes the
	 * startup sequence in initialize.
	 */
	private static final int REQUEST_FOR_POST_NOTIFICATIONS_PERMISSIONS = 101;
	/**
	 * Preference key that records that the startup notification prompt has been answered, so the
	 * prompt is shown only once per install rather than on every resume.
	 */
	private static final String POST_NOTIFICATIONS_PERMISSION_REQUESTED_KEY = "post-notifications-permission-requested";
	/**
	 * Request code for the notification permission asked when the user ticks the notification box;
	 * a grant re-ticks that box.
	 */
	private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_AND_ENABLE_BACKGROUND_SERVICE = 103;

	/**
	 * Bounds of the low-battery threshold; the seek bar runs from 0 to their difference and its
	 * progress is offset by the minimum.
	 */
	private static final int BATTERY_LOW_MIN_VALUE = 0;
	private static final int BATTERY_LOW_MAX_VALUE = 25;
	/**
	 * Bounds of the charged threshold; with a minimum of 75 the seek bar spans 0..25, and progress
	 * 5 means 80%.
	 */
	private static final int BATTERY_CHARGED_MIN_VALUE = 75;
	private static final int BATTERY_CHARGED_MAX_VALUE = 100;

	/**
	 * Created in onCreate, enabled in onResume through initialize and disabled in onPause.
	 */
	private MainActivityBroadcastReceiver iReceiver;
	/**
	 * Parallel arrays: the spinner shows the descriptions, and the same position in the codes
	 * array gives the stored unit code.
	 */
	private String[] iTemperatureUnits;
	private String[] iTemperatureUnitsDescriptions;
	/**
	 * iInitialized becomes true only after the final startup step has run. The exact-alarm flag
	 * lives only in this instance, so a re-created activity can show that dialog again.
	 */
	private boolean iInitialized = false, iScheduleExactAlarmsPermissionRequested = false;
	/**
	 * Set in onDestroy and read by isFinishing below Android 10.
	 */
	private boolean iFinishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iReceiver = new MainActivityBroadcastReceiver();
		
		setContentView(R.layout.main_activity);
		((TextView) findViewById(R.id.app_version)).setText(getString(R.string.app_version_title, getString(R.string.app_version)));
		findViewById(R.id.more_apps).setOnClickListener(this);
		findViewById(R.id.donate).setOnClickListener(this);
		findViewById(R.id.donate).setVisibility((Main.getInstance().hasPayedFor())?View.GONE:View.VISIBLE);
		((CheckBox) findViewById(R.id.show_tile_icon_as_text)).setChecked(ApplicationPreferences.getBoolean(this, "text-values", ApplicationPreferences.USE_TEXT_VALUES_DEFAULT));
		((CheckBox) findViewById(R.id.show_tile_icon_as_text)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.show_battery_percent)).setEnabled(! ((CheckBox) findViewById(R.id.show_tile_icon_as_text)).isChecked());
		((CheckBox) findViewById(R.id.show_battery_percent)).setChecked(ApplicationPreferences.getBoolean(this, "show-battery-percent", ApplicationPreferences.SHOW_BATTERY_PERCENT_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_battery_percent)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.use_android_12_style)).setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
		((CheckBox) findViewById(R.id.use_android_12_style)).setChecked(ApplicationPreferences.getBoolean(this, "use-android-12-style", ApplicationPreferences.USE_ANDROID_12_STYLE_DEFAULT));
		((CheckBox) findViewById(R.id.use_android_12_style)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.show_battery_status)).setEnabled((! ((CheckBox) findViewById(R.id.use_android_12_style)).isEnabled()) || (! ((CheckBox) findViewById(R.id.use_android_12_style)).isChecked()));
		((CheckBox) findViewById(R.id.show_battery_status)).setChecked(ApplicationPreferences.getBoolean(this, "show-battery-status", ApplicationPreferences.SHOW_BATTERY_STATUS_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_battery_status)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.show_battery_temperature)).setChecked(ApplicationPreferences.getBoolean(this, "show-battery-temperature", ApplicationPreferences.SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_battery_temperature)).setOnCheckedChangeListener(this);
		// The unit label and spinner are enabled only while temperature display is on, matching
		// the temperature checkbox handler.
		findViewById(R.id.temperature_unit_label).setEnabled(ApplicationPreferences.getBoolean(this, "show-battery-temperature", ApplicationPreferences.SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT));
		findViewById(R.id.temperature_unit).setEnabled(ApplicationPreferences.getBoolean(this, "show-battery-temperature", ApplicationPreferences.SHOW_BATTERY_TEMPERATURE_LABEL_DEFAULT));
		((Spinner) findViewById(R.id.temperature_unit)).setOnItemSelectedListener(this);
		// Stored unit codes, indexed in step with the descriptions on the next line.
		iTemperatureUnits = new String[] { "c", "f", "k" };
		iTemperatureUnitsDescriptions = new String[] { getString(R.string.celsius), getString(R.string.fahrenheit), getString(R.string.kelvin) };
		((Spinner) findViewById(R.id.temperature_unit)).setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(iTemperatureUnitsDescriptions)));
		// If the stored code matches none of the three codes, no selection is made here and the
		// spinner keeps its own default.
		String temperatureUnit = ApplicationPreferences.getString(this, "temperature-unit", ApplicationPreferences.TEMPERATURE_UNIT_DEFAULT);
		// Example: stored "k" matches at index 2, so the Kelvin entry is selected.
		for (int i=0; i<iTemperatureUnits.length; ++i) if (iTemperatureUnits[i].equals(temperatureUnit)) { ((Spinner) findViewById(R.id.temperature_unit)).setSelection(i); break; }
		((CheckBox) findViewById(R.id.show_battery_voltage)).setChecked(ApplicationPreferences.getBoolean(this, "show-battery-voltage", ApplicationPreferences.SHOW_BATTERY_VOLTAGE_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_battery_voltage)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.show_battery_health)).setChecked(ApplicationPreferences.getBoolean(this, "show-battery-health", ApplicationPreferences.SHOW_BATTERY_HEALTH_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_battery_health)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.show_cpu_deep_sleep_percent)).setChecked(ApplicationPreferences.getBoolean(this, "show-cpu-deep-sleep-percent", ApplicationPreferences.SHOW_CPU_DEEP_SLEEP_PERCENT_LABEL_DEFAULT));
		((CheckBox) findViewById(R.id.show_cpu_deep_sleep_percent)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.battery_stats_alternatives)).setOnCheckedChangeListener(this);
		// A stored choice that points to an app that is not installed is rewritten to the system
		// dialog before the radio buttons are set.
		if ((! Common.isBatteryMonitorInstalled(this)) && ("battery-monitor-app".equals(ApplicationPreferences.getString(this, "battery-stats-alternative", ApplicationPreferences.BATTERY_STATS_ALTERNATIVE_DEFAULT)))) ApplicationPreferences.putString(this, "battery-stats-alternative", "system-battery-stats-dialog");
		// The wellbeing option is also disabled when its app is absent, so it cannot be picked
		// later.
		if (! Common.isWellbeingAppInstalled(this)) {
			((RadioButton) findViewById(R.id.google_digital_wellbeing)).setEnabled(false);
			// Same fallback as the battery-monitor case above.
			if ("google-wellbeing-app".equals(ApplicationPreferences.getString(this, "battery-stats-alternative", ApplicationPreferences.BATTERY_STATS_ALTERNATIVE_DEFAULT))) ApplicationPreferences.putString(this, "battery-stats-alternative", "system-battery-stats-dialog");
		}
		// The value is re-read after any rewrite above. The radio-group listener is already
		// attached, so checking a button here also runs onCheckedChanged, which stores the same
		// choice.
		String alternative = ApplicationPreferences.getString(this, "battery-stats-alternative", ApplicationPreferences.BATTERY_STATS_ALTERNATIVE_DEFAULT);
		// Any value other than the two app choices selects the system dialog option.
		if ("battery-monitor-app".equals(alternative)) ((RadioButton) findViewById(R.id.briravex_battery_monitor)).setChecked(true);
		else if ("google-wellbeing-app".equals(alternative)) ((RadioButton) findViewById(R.id.google_digital_wellbeing)).setChecked(true);
		else ((RadioButton) findViewById(R.id.system_battery_stats_dialog)).setChecked(true);
		// The box shows as ticked only if the preference is on and notifications may be posted. On
		// Android 13+ with the permission revoked it shows unticked, even though the preference
		// stays true.
		boolean enabled = (ApplicationPreferences.getBoolean(this, "enable-battery-notifications", ApplicationPreferences.ENABLE_BATTERY_NOTIFICATIONS_DEFAULT) & ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) || (PermissionUtilities.permissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)))); 
		((CheckBox) findViewById(R.id.show_battery_info_notification)).setChecked(enabled);
		((CheckBox) findViewById(R.id.show_battery_info_notification)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.reset_battery_info_notification_when_stop_charging)).setChecked(ApplicationPreferences.getBoolean(this, "reset-battery-info-notification-when-stop-charging", ApplicationPreferences.RESET_BATTERY_INFO_NOTIFICATION_WHEN_STOP_CHARGING_DEFAULT));
		((CheckBox) findViewById(R.id.reset_battery_info_notification_when_stop_charging)).setOnCheckedChangeListener(this);

		((CheckBox) findViewById(R.id.reset_battery_info_notification_when_stop_charging)).setEnabled(enabled);
		
		// The stored value is clamped into 0..25, so a stored 40 becomes 25 and a stored -3
		// becomes 0.
		int batteryLowPercent = Math.max(BATTERY_LOW_MIN_VALUE, Math.min(BATTERY_LOW_MAX_VALUE, ApplicationPreferences.getInteger(this, "battery-low-percent", ApplicationPreferences.BATTERY_LOW_PERCENT_DEFAULT)));
		((SeekBar) findViewById(R.id.battery_low_percent_seekbar)).setMax(BATTERY_LOW_MAX_VALUE - BATTERY_LOW_MIN_VALUE);
		((SeekBar) findViewById(R.id.battery_low_percent_seekbar)).setProgress(batteryLowPercent - BATTERY_LOW_MIN_VALUE);
		((SeekBar) findViewById(R.id.battery_low_percent_seekbar)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.battery_low_percent_seekbar)).setEnabled(enabled);
		// Called directly so the value label is filled in now; this also writes the clamped value
		// back to preferences.
		onProgressChanged((SeekBar) findViewById(R.id.battery_low_percent_seekbar), ((SeekBar) findViewById(R.id.battery_low_percent_seekbar)).getProgress(), false);

		// The stored value is clamped into 75..100; it then becomes progress by subtracting 75, so
		// 90 gives progress 15.
		int batteryChargedPercent = Math.max(BATTERY_CHARGED_MIN_VALUE, Math.min(BATTERY_CHARGED_MAX_VALUE, ApplicationPreferences.getInteger(this, "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT)));
		((SeekBar) findViewById(R.id.battery_charged_percent_seekbar)).setMax(BATTERY_CHARGED_MAX_VALUE - BATTERY_CHARGED_MIN_VALUE);
		((SeekBar) findViewById(R.id.battery_charged_percent_seekbar)).setProgress(batteryChargedPercent - BATTERY_CHARGED_MIN_VALUE);
		((SeekBar) findViewById(R.id.battery_charged_percent_seekbar)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.battery_charged_percent_seekbar)).setEnabled(enabled);
		// Fills the charged label and stores the clamped value, as for the low threshold.
		onProgressChanged((SeekBar) findViewById(R.id.battery_charged_percent_seekbar), ((SeekBar) findViewById(R.id.battery_charged_percent_seekbar)).getProgress(), false);
		// The notification-dependent controls start enabled or disabled with the notification box;
		// the same list is toggled in onCheckedChanged.
		for (int id : new int[] { R.id.text_1, R.id.text_2, R.id.text_3, R.id.reset_battery_info_notification_when_stop_charging, R.id.battery_low_percent_seekbar, R.id.battery_low_percent_value, R.id.battery_charged_percent_seekbar, R.id.battery_charged_percent_value }) findViewById(id).setEnabled(enabled);
		
		// Both preview icons open battery usage on a tap and battery optimization settings on a
		// long press; onBatteryChanged decides which of the two is visible.
		findViewById(R.id.battery_icon_old_style).setOnClickListener(this);
		findViewById(R.id.battery_icon_old_style).setOnLongClickListener(this);
		findViewById(R.id.battery_icon_android_12_style).setOnClickListener(this);
		findViewById(R.id.battery_icon_android_12_style).setOnLongClickListener(this);
		StatusBarUtilities.setColor(this, Color.GRAY);
	}
	
	@Override
	protected void onDestroy() {
		// Read by isFinishing on versions before Android 10.
		iFinishing = true;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume: the receiver is always re-enabled, but the one-time steps run only
		// until iInitialized is set.
		initialize();
	}
	
	@Override
	protected void onPause() {
		// Stops battery updates while the screen is not visible; onResume turns them back on.
		iReceiver.disable();
		super.onPause();
	}
	
	// Below Android 10 the activity reports itself as finishing only once it has been destroyed
	public boolean isFinishing() {
		// From Android 10 the framework's own finishing state is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return super.isFinishing();
		return iFinishing;
	}
	
	/**
	 * Runs at most one startup step per call, in a fixed order: notification prompt, exact-alarm
	 * dialog, final step. A step that prompts leaves iInitialized false, so the next resume or
	 * permission result continues with the next step.
	 */
	private void initialize() {
		iReceiver.enable();
		if (! iInitialized) {
			// Asked only on Android 13+ when not granted and not already asked. The answer is
			// handled in onRequestPermissionsResult, which marks the prompt as done.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (! PermissionUtilities.permissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) && (! ApplicationPreferences.getBoolean(this, POST_NOTIFICATIONS_PERMISSION_REQUESTED_KEY, false)))
				PermissionUtilities.requestPermission(this, Manifest.permission.POST_NOTIFICATIONS, REQUEST_FOR_POST_NOTIFICATIONS_PERMISSIONS);
			else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (! ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) && (! iScheduleExactAlarmsPermissionRequested)) {
				// On Android 14+ without exact-alarm access, an explanation is shown once per
				// instance. Example: the user accepts and goes to system settings, and on return
				// onResume reaches the final branch because the flag is now set.
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.requires_schedule_exact_alarms_permission));
				dialog.setTitle(R.string.information);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface i, int w) {
						// Opens the system screen where this package can be granted exact alarms.
						startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:"+ getPackageName())));
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
				// Marked as shown whichever button is pressed, so leaving the dialog never blocks
				// the final step.
				iScheduleExactAlarmsPermissionRequested = true;
			} else {
				// Starts the vendor check; its result is shown later on the main thread in
				// onPostExecute.
				AsyncTaskUtilities.execute(new MainActivity.CheckAndroidVersion(this));
				// The notification service is updated only when notifications may be posted.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) || (PermissionUtilities.permissionGranted(this, Manifest.permission.POST_NOTIFICATIONS))) NotificationsService.setRunningStatus(getBaseContext());
				// From here on, resumes only re-enable the receiver.
				iInitialized = true;
			}
		}
	}

	/**
	 * Routes the two permission request codes; any other code falls through with no action after
	 * the base call.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_FOR_POST_NOTIFICATIONS_PERMISSIONS) {
			// Stored whether or not the permission was granted, so the startup prompt is not
			// repeated.
			ApplicationPreferences.putBoolean(this, POST_NOTIFICATIONS_PERMISSION_REQUESTED_KEY, true);
			// Continues the startup sequence without waiting for another resume.
			if (!iInitialized) initialize();
    		} else if (requestCode == POST_NOTIFICATIONS_PERMISSION_REQUEST_AND_ENABLE_BACKGROUND_SERVICE) {
    			// If the permission was denied, the box stays unticked and no preference is
    			// stored.
    			if (PermissionUtilities.permissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
    				((CheckBox) findViewById(R.id.show_battery_info_notification)).setChecked(true);
    				// Runs the notification-box handler so the preference is stored and the
    				// service status is updated for the newly ticked box.
    				onCheckedChanged(((CheckBox) findViewById(R.id.show_battery_info_notification)), true);
    			}
    		}
	}
	
	@Override
	public void onClick(View v) {
		// Opens the store's developer page in a new task.
		if (v.getId() == R.id.more_apps) startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else if (v.getId() == R.id.donate) Main.getInstance().buyProVersion(this);
		else if ((v.getId() == R.id.battery_icon_old_style) || (v.getId() == R.id.battery_icon_android_12_style)) Common.openBatteryUsageActivity(this);
	}

	/**
	 * Only the two preview icons handle long presses; returning false for other views leaves the
	 * event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if ((v.getId() == R.id.battery_icon_old_style) || (v.getId() == R.id.battery_icon_android_12_style)) {
			// Opens the system battery-optimization list by component name; if that component
			// cannot be started, the exception is logged and nothing else happens.
			try { startActivity(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$HighPowerApplicationsActivity")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) { LogUtilities.show(this, e); }
			return true;
		}
		return false;
	}
	
	/**
	 * Wraps the base receiver so enable also draws the preview at once instead of waiting for the
	 * next battery change.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		MainActivityBroadcastReceiver() {
			// Built with the activity's base context; the base class is assumed to register and
			// unregister against it.
			super(getBaseContext());
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only battery-changed events are acted on; others are logged and ignored.
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event %s", action));
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) onBatteryChanged(intent);
		}
		
		public void enable() {
			// Subscribes to battery changes for live updates while resumed.
			enable(new String[] { Intent.ACTION_BATTERY_CHANGED });
			// Registering with a null receiver returns the last sticky battery broadcast, so the
			// preview is drawn right away.
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		}
	}
	
	/**
	 * Draws the preview tile from a battery intent using the service's own label and icon
	 * builders, so the preview matches what the tile shows.
	 */
	private void onBatteryChanged(Intent intent) {
		View oldImageView = findViewById(R.id.battery_icon_old_style);
		View newImageView = findViewById(R.id.battery_icon_android_12_style);
		// The base label is taken first; in the Android 12 style a second line is added below.
		String batteryLabel = MainService.getBatteryLabel(this, intent);
		View viewToUpdate;
		// The Android 12 style is used only on Android 12+ with the preference on; otherwise the
		// old-style view is drawn, whatever the preference says.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (ApplicationPreferences.getBoolean(this, "use-android-12-style", ApplicationPreferences.USE_ANDROID_12_STYLE_DEFAULT))) {
			viewToUpdate = newImageView;
			// Adds the sub-label on a new line under the main label.
			batteryLabel += "\n" + MainService.getBatterySubLabel(this, intent);
		} else {
			viewToUpdate = oldImageView;
		}
		((ImageView) viewToUpdate.findViewById(R.id.battery_icon)).setImageIcon(MainService.getBatteryIcon(this, intent));
		((TextView) viewToUpdate.findViewById(R.id.battery_label)).setText(batteryLabel);
		// Exactly one preview view stays visible, the one just updated, so switching style hides
		// the other at once.
		oldImageView.setVisibility((oldImageView == viewToUpdate)?View.VISIBLE:View.GONE);
		newImageView.setVisibility((newImageView == viewToUpdate)?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the codes array, so position 1 stores "f".
		ApplicationPreferences.putString(this, "temperature-unit", iTemperatureUnits[position]);
		// Redraws the preview with the new unit from the current sticky battery intent.
		onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each display option stores its flag and then redraws the preview from the sticky battery
		// intent, so a change shows at once.
		if (buttonView.getId() == R.id.show_battery_percent) {
			ApplicationPreferences.putBoolean(this, "show-battery-percent", isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_tile_icon_as_text) {
			// Text values turn off the percent option, because the percent box is enabled only
			// while text values are off.
			ApplicationPreferences.putBoolean(this, "text-values", isChecked);
			((CheckBox) findViewById(R.id.show_battery_percent)).setEnabled(! isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.use_android_12_style) {
			// The status-label option is usable only while the Android 12 style is off.
			ApplicationPreferences.putBoolean(this, "use-android-12-style", isChecked);
			((CheckBox) findViewById(R.id.show_battery_status)).setEnabled(! isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_battery_status) {
			ApplicationPreferences.putBoolean(this, "show-battery-status", isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_battery_temperature) {
			// The unit controls follow the temperature option, as they do in onCreate.
			ApplicationPreferences.putBoolean(this, "show-battery-temperature", isChecked);
			findViewById(R.id.temperature_unit_label).setEnabled(isChecked);
			findViewById(R.id.temperature_unit).setEnabled(isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_battery_voltage) {
			ApplicationPreferences.putBoolean(this, "show-battery-voltage", isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_battery_health) {
			ApplicationPreferences.putBoolean(this, "show-battery-health", isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_cpu_deep_sleep_percent) {
			ApplicationPreferences.putBoolean(this, "show-cpu-deep-sleep-percent", isChecked);
			onBatteryChanged(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		} else if (buttonView.getId() == R.id.show_battery_info_notification) {
			// On Android 13+ without the permission, the box is unticked and permission is
			// requested instead of storing the choice. Unticking from inside this listener is not
			// delivered again, so the controls follow the box's real state; a grant later re-ticks
			// it from onRequestPermissionsResult.
			if (isChecked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (! PermissionUtilities.permissionGranted(this, Manifest.permission.POST_NOTIFICATIONS))) {
				((CheckBox) buttonView).setChecked(false);
				// The grant or denial comes back under this code in onRequestPermissionsResult.
				PermissionUtilities.requestPermission(this, Manifest.permission.POST_NOTIFICATIONS, POST_NOTIFICATIONS_PERMISSION_REQUEST_AND_ENABLE_BACKGROUND_SERVICE);
			} else {
				// Stores the choice and then lets the service start or stop to match it.
				ApplicationPreferences.putBoolean(this, "enable-battery-notifications", isChecked);
				// Called after the preference is stored, so the service sees the new value.
				NotificationsService.setRunningStatus(getBaseContext());
			}
			// Uses the box's actual state rather than isChecked, because the box may just have
			// been unticked above.
			for (int id : new int[] { R.id.text_1, R.id.text_2, R.id.text_3, R.id.reset_battery_info_notification_when_stop_charging, R.id.battery_low_percent_seekbar, R.id.battery_low_percent_value, R.id.battery_charged_percent_seekbar, R.id.battery_charged_percent_value }) findViewById(id).setEnabled(buttonView.isChecked());
		} else if (buttonView.getId() == R.id.reset_battery_info_notification_when_stop_charging) {
			// Only stored; the preview does not show this option, so nothing is redrawn.
			ApplicationPreferences.putBoolean(this, "reset-battery-info-notification-when-stop-charging", isChecked);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.battery_low_percent_seekbar) {
			// Seek-bar progress plus the minimum gives the percent: progress 10 gives 10% here,
			// while on the charged bar it gives 85%.
			int progressValue = progress + BATTERY_LOW_MIN_VALUE;
			// Stored on every change, including the calls from onCreate and each drag step.
			ApplicationPreferences.putInteger(this, "battery-low-percent", progressValue);
			((TextView) findViewById(R.id.battery_low_percent_value)).setText(String.format("%d%%", progressValue));
		} else if (seekBar.getId() == R.id.battery_charged_percent_seekbar) {
			// Example: progress 25 gives 75 + 25 = 100%.
			int progressValue = progress + BATTERY_CHARGED_MIN_VALUE;
			ApplicationPreferences.putInteger(this, "battery-charged-percent", progressValue);
			((TextView) findViewById(R.id.battery_charged_percent_value)).setText(String.format("%d%%", progressValue));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Offers to open the store page of the battery monitor app; the radio handler shows it when
	 * that option is picked but the app is missing.
	 */
	private void showInstallBatteryMonitorDialog() {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.battery_monitor_isnt_installed));
		dialog.setTitle(R.string.information);
		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface i, int w) {
				// Tries the store-app URI first; if that cannot be started, falls back to the web
				// page, and a second failure is only logged.
				try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.briravex.batterymonitor"))); }
				catch (Exception e) {
					try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.briravex.batterymonitor"))); } catch (Exception e1) { LogUtilities.show(this, e1); }
				}
			}
		});
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The choice starts as the wellbeing app and is narrowed by the checked id.
		if (group.getId() == R.id.battery_stats_alternatives) {
			String alternative = "google-wellbeing-app";
			if (checkedId == R.id.briravex_battery_monitor) {
				// The install check is done again at selection time, because the app may have been
				// removed since onCreate.
				if (! Common.isBatteryMonitorInstalled(getBaseContext())) {
					// The dialog is shown and the radio selection is rolled back, so the stored
					// choice never points at a missing app.
					showInstallBatteryMonitorDialog();
					// Restore the previously selected option
					if ("google-wellbeing-app".equals(ApplicationPreferences.getString(this, "battery-stats-alternative", ApplicationPreferences.BATTERY_STATS_ALTERNATIVE_DEFAULT))) ((RadioButton) findViewById(R.id.google_digital_wellbeing)).setChecked(true);
					else ((RadioButton) findViewById(R.id.system_battery_stats_dialog)).setChecked(true);
					// Returning skips the store below. Re-checking the previous button runs this
					// handler again, and that run stores the previous value again.
					return;
				}
				// Stored only when the app is installed.
				alternative = "battery-monitor-app";
			} else if (checkedId != R.id.google_digital_wellbeing) {
				// Any id other than the two app options means the system battery dialog.
				alternative = "system-battery-stats-dialog";
			}
			// The stored string is what onCreate reads to pick the checked button.
			ApplicationPreferences.putString(getBaseContext(), "battery-stats-alternative", alternative);
		}
	}
	
	/**
	 * Runs the vendor check in the background and, on the main thread, shows one advice dialog
	 * that can open a system settings screen.
	 */
	private class CheckAndroidVersion extends CheckVendorAndroidVersion {
		/**
		 * Once set to true, doInBackground returns null, so no dialog is shown again.
		 */
		private static final String DO_NOT_SHOW_ANDROID_VERSION_ADVERTISEMENT_DIALOG = "do-not-show-android-version-advertisement-dialog";
		
		/**
		 * Holds what the dialog shows and the intent its positive button starts; the flag also
		 * decides whether a "don't show again" choice can be saved.
		 */
		private class DialogData {
			public final String title, description, button;
			public final Intent intent;
			public final boolean disableDoNotShowAnymore;

			DialogData(String title, String description, String button, Intent intent, boolean disable) {
				this.title = title;
				this.description = description;
				this.button = button;
				this.intent = intent;
				this.disableDoNotShowAnymore = disable;
			}
		}

		/**
		 * The activity is used for strings, preferences and starting the chosen intent.
		 */
		private final Activity iActivity;

		CheckAndroidVersion(Activity activity) {
			super(activity);
			iActivity = activity;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			// Nothing is built when the user has already opted out, and a null result shows no
			// dialog.
			if (! ApplicationPreferences.getBoolean(iActivity, DO_NOT_SHOW_ANDROID_VERSION_ADVERTISEMENT_DIALOG, false)) {
				// The battery-optimization request takes priority over the vendor checks. Its
				// dialog has the flag set, so a "don't show again" tick is never stored for it,
				// and it returns each time the check runs.
				if (! ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) return new DialogData(iActivity.getString(R.string.information), iActivity.getString(R.string.other_os_version_advertisement_on_android_12), iActivity.getString(R.string.accept_button), new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.fromParts("package", iActivity.getPackageName(), null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), true);
				// The vendor string comes from the base class; two specific values get their own
				// advice text.
				String vendor = getVendor();
				if ("miui".equals(vendor)) return new DialogData(iActivity.getString(R.string.information), iActivity.getString(R.string.miui_advertisement), iActivity.getString(R.string.open_app_info), new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", iActivity.getPackageName(), null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), false);
				if ("oneplus".equals(vendor)) return new DialogData(iActivity.getString(R.string.information), iActivity.getString(R.string.oneplus_advertisement), iActivity.getString(R.string.open_app_info), new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", iActivity.getPackageName(), null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), false);
				// Any other vendor gets the generic advice, which opens this app's details screen.
				return new DialogData(iActivity.getString(R.string.information), iActivity.getString(R.string.other_os_version_advertisement), iActivity.getString(R.string.open_app_info), new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", iActivity.getPackageName(), null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), false);
			}
			// Reached only when the opt-out preference is set.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background work may finish after the screen is closed, so the dialog is shown
			// only on a live activity.
			if ((result != null) && (! iActivity.isFinishing()) && (! iActivity.isDestroyed())) {
				final DialogData dialogData = (DialogData) result;
				ShowMessageDialog dialog;
				// The constructor is chosen from the same flag that controls whether a "don't show
				// again" tick is saved.
				if (dialogData.disableDoNotShowAnymore) dialog = new ShowMessageDialog(iActivity, dialogData.description);
				else dialog = new ShowMessageDialog(iActivity, dialogData.description, false);
				dialog.setTitle(dialogData.title);
				dialog.setButton(Dialog.BUTTON_POSITIVE, dialogData.button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface i, int w) {
						// The opt-out is saved before the intent is started, so it holds even if
						// the activity then closes.
						if ((! dialogData.disableDoNotShowAnymore) && (((ShowMessageDialog) i).isNotShowAnymoreChecked())) ApplicationPreferences.putBoolean(iActivity, DO_NOT_SHOW_ANDROID_VERSION_ADVERTISEMENT_DIALOG, true);
						// The intent's flags are set to start a new task, replacing any flags set
						// on it earlier.
						if ((! iActivity.isFinishing()) && (! iActivity.isDestroyed())) iActivity.startActivity(dialogData.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, iActivity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface i, int w) {
						// Cancelling saves a "don't show again" tick in the same way but starts
						// nothing.
						if ((! dialogData.disableDoNotShowAnymore) && (((ShowMessageDialog) i).isNotShowAnymoreChecked())) ApplicationPreferences.putBoolean(iActivity, DO_NOT_SHOW_ANDROID_VERSION_ADVERTISEMENT_DIALOG, true);
					}
				});
				// The dialog's lifetime is tied to iActivity, which the checks above found still
				// alive.
				dialog.show();
			}
		}
	}
}
