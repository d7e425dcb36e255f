/*
 * Shows how long CPU core 0 has spent at each frequency, as a list of rows with time, percentage
 * and a bar, counted either since boot or since a baseline snapshot passed in the launching
 * intent. onCreate reads the extras, wires the list and the swipe-to-refresh view, then calls
 * loadData, which runs at most one DataLoaderTask at a time. The task reads CpuInfo on a
 * background thread and builds the rows; onPostExecute loads them into the adapter, and
 * onDataLoaderTaskEnded then clears the running-task slot so a later refresh can start. The
 * options menu switches between the two baselines and reloads, and Utilities formats durations and
 * percentages.
 */
package com.briravex.batterytile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Listens to list scrolling so swipe-to-refresh is enabled only when the list is scrolled to its
 * very top.
 */
public class CpuInfoActivity extends AppCompatActivity implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Intent extra keys: the start time is an elapsed-realtime value, and the history start is a
	 * serializable map from frequency to time that is subtracted from the live counters.
	 */
	public static final String EXTRA_START_TIME = "start-time";
	public static final String EXTRA_CPU_HISTORY_START = "cpu-history-start";
    private static final int SHOW_CPU_HISTORY_FROM_BOOT = 1;
    private static final int SHOW_CPU_HISTORY_FROM_PARAMS = 2;
	
	private EnhancedArrayAdapter iDataListAdapter;
	private long iStartTime;
	private Map<Integer,Long> iCpuHistoryStart;
    /**
     * Non-null exactly while a load is running; loadData checks it to refuse a second load, and
     * onDataLoaderTaskEnded resets it.
     */
    private DataLoaderTask iDataLoaderTask = null;
	private boolean iDestroyed = false;
	/**
	 * Makes only the first load show a blocking progress dialog in addition to the swipe
	 * indicator.
	 */
	private boolean iFirstDataLoadExecuted = false;
	/**
	 * Defaults to the intent baseline, but loadData falls back to since-boot figures whenever no
	 * baseline map was supplied.
	 */
	private int iShowingCpuHistoryFrom = SHOW_CPU_HISTORY_FROM_PARAMS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the extra is absent, which also hides the "since reset" menu item.
		iCpuHistoryStart = getIntent().hasExtra(EXTRA_CPU_HISTORY_START) ? (Map<Integer,Long>) getIntent().getSerializableExtra(EXTRA_CPU_HISTORY_START) : null;
		// Falls back to 0, which the loader treats like the since-boot mode.
		iStartTime = getIntent().getLongExtra(EXTRA_START_TIME, 0);
		setContentView(R.layout.cpu_info_activity);
		iDataListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.frequency_list_item });
		((SwipeRefreshLayout) findViewById(R.id.swype)).setOnRefreshListener(this);
		((SwipeRefreshLayout)findViewById(R.id.swype)).setColorSchemeColors(ColorUtilities.getColorFromResource(this, R.color.primary));
		((ListView) findViewById(R.id.cpu_history)).setAdapter(iDataListAdapter);
		((ListView) findViewById(R.id.cpu_history)).setOnScrollListener(this);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		loadData();
	}
	
	@Override
	protected synchronized void onDestroy() {
		iDestroyed = true;
		// Cancelling makes the task's onCancelled run onEnded, which hides the indicators and
		// releases the task slot.
		if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
		super.onDestroy();
	}
	
	public void onPause() {
		super.onPause();
		// Closes the screen as soon as it leaves the foreground, so each visit starts with fresh
		// data.
		if (! isDestroyed()) finish();
	}

	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cpu_info_activity, menu);
		menu.findItem(R.id.show_cpu_history_since_boot).setChecked(iShowingCpuHistoryFrom == SHOW_CPU_HISTORY_FROM_BOOT);
		menu.findItem(R.id.show_cpu_history_since_reset).setChecked(iShowingCpuHistoryFrom == SHOW_CPU_HISTORY_FROM_PARAMS);
		// The baseline option only makes sense when a baseline map was passed in.
		menu.findItem(R.id.show_cpu_history_since_reset).setVisible(iCpuHistoryStart != null);
		return(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.show_cpu_history_since_boot:
				iShowingCpuHistoryFrom = SHOW_CPU_HISTORY_FROM_BOOT;
				loadData();
				break;
			case R.id.show_cpu_history_since_reset:
				iShowingCpuHistoryFrom = SHOW_CPU_HISTORY_FROM_PARAMS;
				loadData();
				break;
		}
		return(true);
	}

	public boolean isDestroyed() {
		return(super.isDestroyed());
	}
	
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Tasca intencionalment en blanc
    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			ListView listView = (ListView) findViewById(R.id.cpu_history);
			View child = listView.getChildAt(0);
			// True only when the first visible row's top edge sits exactly at the list top; an
			// empty list has no child, so refresh stays disabled.
			boolean enable = (child != null && listView.getFirstVisiblePosition() == 0 && child.getTop() == 0);
			((SwipeRefreshLayout) findViewById(R.id.swype)).setEnabled(enable);
		}
	}
	
	@Override
	public void onRefresh() {
		loadData();
	}
		
	private synchronized void loadData() {
		// While a load runs, further requests are ignored; a menu change made meanwhile stays
		// recorded in iShowingCpuHistoryFrom and applies at the next load.
		if (iDataLoaderTask == null) {
			boolean forceProgressDialog = ! iFirstDataLoadExecuted;
            // In boot mode, or without a baseline, the task gets a null map and start time 0, so
            // no subtraction happens.
            AsyncTaskUtilities.execute(iDataLoaderTask =
                    new DataLoaderTask(
                        iShowingCpuHistoryFrom == SHOW_CPU_HISTORY_FROM_BOOT || iCpuHistoryStart == null ? null : iCpuHistoryStart,
                        iShowingCpuHistoryFrom == SHOW_CPU_HISTORY_FROM_BOOT || iCpuHistoryStart == null ? 0L : iStartTime,
                        forceProgressDialog));
            iFirstDataLoadExecuted = true;
		}
	}
	
	/**
	 * Only the task that is still current may clear the slot; the menu is then rebuilt so its
	 * check marks match the mode.
	 */
	private synchronized void onDataLoaderTaskEnded(DataLoaderTask task) {
		if (iDataLoaderTask == task) {
			iDataLoaderTask = null;
			if (( ! isDestroyed() ) && ( ! isFinishing() )) {
                invalidateOptionsMenu();
            }
		}
	}
	
	private Activity getActivity() {
		return(this);
	}
	
	private class DataLoaderTask extends AsyncTask<Void,Void,Object[]> {
		
		private static final long MIN_PARTIAL_UPTIME = 2000;
		
		private final Map<Integer,Long> iCpuHistoryStart;
		private final long iStartTime;
		/**
		 * Filled on the background thread and read afterwards in onPostExecute on the UI thread.
		 */
		private final List<EnhancedListItem> iData;
		private final boolean iForceProgressDialog;
		
		DataLoaderTask(Map<Integer,Long> cpuHistoryStart, long startTime, boolean forceProgressDialog) {
			super();
			iData = new ArrayList<EnhancedListItem>();
			iCpuHistoryStart = cpuHistoryStart;
			iStartTime = startTime;
			iForceProgressDialog = forceProgressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			((SwipeRefreshLayout) findViewById(R.id.swype)).setRefreshing(true);
			if (iForceProgressDialog) ProgressDialogViewer.show(getActivity());
		}
		
		/**
		 * Sums the times of every frequency key, deep sleep included.
		 */
		private long getUpTime(Map<Integer,Long> coreHistory) {
			long uptime = 0;
			for (int frequency : coreHistory.keySet()) {
				uptime += coreHistory.get(frequency);
			}
			return(uptime);
		}
		
		/**
		 * Returns a two-element array: a Boolean success flag and an error message, or null on
		 * success.
		 */
		private Object[] doInBackground(Map<Integer,Long> cpuHistoryStart, long startTime) {
			Object result[];
			CpuInfo cpuInfo = new CpuInfo(getBaseContext());
			if (cpuInfo.connect()) {
				try {
					List<Integer> coreFrequencies = cpuInfo.getCoreFrequencies(0);
					if (coreFrequencies != null) {
						// Sorted highest frequency first; deep sleep is appended after sorting, so
						// it always ends up last.
						Collections.sort(coreFrequencies, new SpeedsComparator());
						// -1 is the key of the time not spent at any frequency
						coreFrequencies.add(CpuInfo.DEEP_SLEEP_FREQUENCY_VALUE);
						Map<Integer,Long> coreHistory = cpuInfo.getCoreHistory(0);
                        if (coreHistory != null) {
                            long uptime = 0;
                            long activeTime = 0;
                            for (int frequency : coreHistory.keySet()) {
                                // Subtracts the baseline per frequency and clamps at zero, e.g.
                                // current 500 with baseline 800 gives 0 rather than -300.
                                if ((cpuHistoryStart != null) && (cpuHistoryStart.containsKey(frequency))) {
                                    coreHistory.put(frequency , Math.max(0L, coreHistory.get(frequency) - cpuHistoryStart.get(frequency)));
                                }
                                long frequencyTime = coreHistory.get(frequency);
                                uptime += frequencyTime;
                                // Active time is everything except deep sleep; uptime includes it
                                // and is the denominator for every row.
                                if (frequency != CpuInfo.DEEP_SLEEP_FREQUENCY_VALUE) activeTime += frequencyTime;
                            }
                            // Frequencies missing from the history show as 0. The extra "active"
                            // row is inserted just before the deep-sleep row, giving frequencies
                            // descending, then active, then deep sleep.
                            for (int frequency : coreFrequencies) {
                                long frequencyTime = coreHistory.containsKey(frequency) ? coreHistory.get(frequency) : 0L;
                                if (frequency == CpuInfo.DEEP_SLEEP_FREQUENCY_VALUE) {
                                    iData.add(new CoreSpeedDataListItem(iDataListAdapter, getString(R.string.active), activeTime, uptime));
                                }
                                iData.add(new CoreSpeedDataListItem(iDataListAdapter, CpuInfo.getHumanReadableFrequency(getBaseContext(), frequency), frequencyTime, uptime));
                            }
                            result = new Object[]{ true, null };
                        } else {
                            result = new Object[]{ false, getString(R.string.processor_history_file_is_empty_or_not_readable) };
                        }
					} else {
						result = new Object[]{ false, getString(R.string.processors_enumeration_file_is_empty_or_not_readable) };
					}
				} catch (Exception e) {
					// Any failure while reading becomes an error result, using toString when the
					// exception has no message.
					result = new Object[]{ false , (e.getMessage() != null) ? e.getMessage() : e.toString() };
				} finally {
					// Runs on success and failure alike, so the CpuInfo connection is always
					// released once connect succeeded.
					cpuInfo.disconnect();
				}
			} else {
				result = new Object[]{ false, getString(R.string.cant_execute_shell_script_commands) };
			}
			return(result);
		}
		
		@Override
		protected Object[] doInBackground(Void... params) {
			long startTime = System.currentTimeMillis();
			Object[] result = doInBackground(iCpuHistoryStart, iStartTime);
			LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - startTime));
			return(result);
		}
		
		private void onEnded(){
			((SwipeRefreshLayout) findViewById(R.id.swype)).setRefreshing(false);
			if (iForceProgressDialog) ProgressDialogViewer.hide(getActivity());
			onDataLoaderTaskEnded(this);
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			// UI work is skipped if the activity is gone, but onEnded below still runs so the task
			// slot is released.
			if (( ! isDestroyed() ) && ( ! isFinishing() )) {
				// On error, rows built before the failure are dropped, so the empty list shows the
				// no-data view with the message.
				if (result[1] != null) {
					((TextView) findViewById(R.id.error_description)).setText((String) result[1]);
					iData.clear();
				}
				iDataListAdapter.reload(iData);
				((ListView) findViewById(R.id.cpu_history)).setEmptyView(findViewById(R.id.no_data));
				// In boot mode iStartTime is 0, so the bracketed duration below equals
				// elapsedRealtime, i.e. time since boot.
				setTitle(DateTimeUtilities.getDateTimeString(getBaseContext(), R.string.date_time_since, Common.convertSystemElapsedTimeToCurrentTime(iStartTime), false, true, false));
        ((TextView) findViewById(R.id.since)).setText(Utilities.getTimeString(getBaseContext(),
                SystemClock.elapsedRealtime() - iStartTime, R.string.time_in_brackets, 0, true, true));
	        	((TextView) findViewById(R.id.since)).setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
			}
			// Runs last, after the UI has been updated.
			onEnded();
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation skips onPostExecute, so the indicators are cleaned up and the slot is
			// released here instead.
			onEnded();
			super.onCancelled();
		}
		
		/**
		 * Orders frequencies descending, e.g. compare(1200, 1800) returns 1, so 1800 sorts before
		 * 1200.
		 */
		private class SpeedsComparator implements Comparator<Integer> {
			@Override
			public int compare(Integer speed1, Integer speed2) {
				if (speed1==speed2) return(0);
				return((speed1<speed2)?1:-1);
			}
		}
	}
	
	private class CoreSpeedDataListItem extends EnhancedListItem {
		
		private final String iFrequency;
		private final String iTime;
		private final float iPercent;
		
		protected CoreSpeedDataListItem(EnhancedArrayAdapter adapter,  String frequency, long time, long totalUpTime) {
			super(adapter);
			iFrequency = frequency;
			iTime = Utilities.getTimeString(getBaseContext(), time, 0, 0, true, true);
			// Percentage of total uptime, e.g. 30000 ms of 120000 ms gives 25.0.
			iPercent = (float) (time * 100) / totalUpTime;
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
		    ((TextView) view.findViewById(R.id.frequency)).setText(iFrequency);
		    ((TextView) view.findViewById(R.id.time)).setText(iTime);
		    ((TextView) view.findViewById(R.id.percent_text)).setText(getString(R.string.percent_float, Float.valueOf(iPercent)));
		    ((ProgressBar) view.findViewById(R.id.percent_line)).getProgressDrawable().setColorFilter(ColorUtilities.getColorFromResource(context, R.color.primary), PorterDuff.Mode.SRC_IN);
		    ((ProgressBar) view.findViewById(R.id.percent_line)).setProgress((int) iPercent);
		}
		
		public int getLayout() {
		    return(R.layout.frequency_list_item);
		}
	}

    public static class Utilities {

        /**
         * Breaks milliseconds into days, hours, minutes and seconds and joins the non-empty parts
         * with the list separators; e.g. 90061000 with addDays and addTime gives 1 day, 1 hour, 1
         * minute and 1 second. The comparisons are strict, so exactly 86400000 becomes 24 hours
         * rather than one day.
         */
        public static String getTimeString(Context context, long milliseconds, int format, int timeFormat, boolean addDays, boolean addTime, Object ... args) {
            Resources resources = context.getResources();
            List<String> items = new ArrayList<String>();
            if (addDays && (milliseconds > 86400000L)) {
                int days = (int) (milliseconds / 86400000L);
                items.add(resources.getQuantityString(R.plurals.days, days, days));
                milliseconds = (milliseconds % 86400000L);
            }
            if (milliseconds > 3600000L) {
                int hours = (int) (milliseconds / 3600000L);
                items.add(resources.getQuantityString(R.plurals.hours, hours, hours));
                milliseconds = (milliseconds % 3600000L);
            }
            // Without addTime, minutes are always shown when nothing larger was, so 0 ms still
            // gives "0 minutes".
            if ((milliseconds > 60000L) || ((! addTime) && (items.isEmpty()))) {
                int minutes = (int) (milliseconds / 60000L);
                items.add(resources.getQuantityString(R.plurals.minutes, minutes, minutes));
                milliseconds = (milliseconds % 60000L);
            }
            // With addTime, seconds appear only when at least one whole second remains or nothing
            // else was added, so 0 ms gives "0 seconds".
            if (addTime && ((milliseconds >= 1000L) || items.isEmpty())) {
                int seconds = (int) (milliseconds / 1000L);
                items.add(resources.getQuantityString(R.plurals.seconds, seconds, seconds));
            }
            String time = StringUtilities.join(items, resources.getString(R.string.strings_middle_separator), resources.getString(R.string.strings_and_separator));
            // timeFormat wraps the joined string first, then format wraps that result.
            if (timeFormat != 0) {
                time = context.getString(timeFormat, time);
            }
            if (format != 0) {
                // Varargs called with no extras give an empty, non-null array, so this branch runs
                // only for an explicit null.
                if (args == null) {
                    time = context.getString(format, time);
                } else {
                    Object[] internalArgs = new Object[args.length + 1];
                    int i = 0;
                    for(Object arg : args) {
                        // Pre-increment fills the extras from index 1, leaving index 0 for the
                        // time string.
                        internalArgs[++i] = arg;
                    }
                    internalArgs[0] = time;
                    time = context.getString(format, internalArgs);
                }
            }
            return(time);
        }

        /**
         * Whole numbers and values outside 0..100 use the integer format, clamped to that range,
         * e.g. 150.5 gives 100 and 42.0 gives 42, while 42.5 uses the float format.
         */
        public static String getPercent(Context context, double percent) {
            return((((long) percent) == percent) || (percent <= 0) || (percent >= 100) ?
                    context.getString(R.string.percent_int, Integer.valueOf(Math.min(100, Math.max(0, (int) percent)))) :
                    context.getString(R.string.percent_float, Double.valueOf(percent)));
        }

        /**
         * Returns null for a negative start or an origin under one second. Otherwise it formats
         * three leading arguments: the origin duration, the start as a date and time, and total as
         * a percentage of time elapsed since start, e.g. 30 minutes over 2 hours gives 25.
         */
        public static String getTimeString(Context context, int format, int timeFormat, long start, long origin, long total, boolean addTime, Object ... args) {
            if (start < 0) return(null);
            if (origin < 1000) return(null);
            Object[] internalArgs = new Object[((args == null) ? 0 : args.length) + 3];
            internalArgs[0] = getTimeString(context, origin, 0, timeFormat, true, addTime);
            internalArgs[1] = DateTimeUtilities.getDateTimeString(context, Common.convertSystemElapsedTimeToCurrentTime(start), false, true);
            internalArgs[2] = getPercent(context, (total * 100.0) / (SystemClock.elapsedRealtime() - start));
            if (args != null) {
                // Starts at 2 so the first extra argument lands at index 3, after the three fixed
                // ones.
                int i = 2;
                for (Object arg : args) {
                    internalArgs[++i] = arg;
                }
            }
            return(context.getString(format, internalArgs));
        }

        public static String getTimeString(Context context, int format, int timeFormat, long start, long origin, boolean addTime, Object ... args) {
            // Uses origin as the total, so the percentage measures origin against time elapsed
            // since start.
            return(getTimeString(context, format, timeFormat, start, origin, origin, addTime, args));
        }
    }
}
