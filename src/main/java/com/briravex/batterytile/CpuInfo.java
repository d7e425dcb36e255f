/*
 * Reads CPU core information from sysfs by running cat and ls through a ShellProcess opened
 * without root. connect must succeed first because it creates the executor that every reading
 * method uses; before that, readers throw an exception or return -1 or false. Core count comes
 * from the possible file, online states from the online file, and each core's frequency list and
 * time-in-state history from its cpufreq files. Frequencies are divided by 1000, time counts are
 * multiplied by 10, and time not covered by the history is stored as deep sleep under -1. Failures
 * are thrown with localized messages, except in getCoreHistorySecure, which logs and returns null.
 */
package com.briravex.batterytile;

import android.content.Context;
import android.os.SystemClock;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.HashMap;

public class CpuInfo {
	static private final String GET_FILE_CONTENTS_COMMAND = "cat";
	static private final String GET_FILE_INFO_COMMAND = "ls";

	static private final String PROCESSORS_ENUMERATION_FILENAME = "/sys/devices/system/cpu/possible";
	static private final String PROCESSORS_ONLINE_FILENAME = "/sys/devices/system/cpu/online";
	/**
	 * getCoreBasedFilename replaces "#" with the core index, for example cpu2 for core 2.
	 */
	static private final String PROCESSOR_CURRENT_SPEED_FILENAME = "/sys/devices/system/cpu/cpu#/cpufreq/scaling_cur_freq";
	static private final String PROCESSOR_AVAILABLE_FREQUENCIES_FILENAME = "/sys/devices/system/cpu/cpu#/cpufreq/scaling_available_frequencies";
	static private final String PROCESSOR_HISTORY_FILENAME = "/sys/devices/system/cpu/cpu#/cpufreq/stats/time_in_state";

	/**
	 * Each time_in_state count is multiplied by this so the totals can be subtracted from
	 * elapsedRealtime milliseconds.
	 */
	static private final long TIME_IN_STATES_MULTIPLIER = 10;
	static private final int CPU_FREQUENCY_DIVIDER = 1000;

	/**
	 * History map key for time spent in no listed frequency, and the value
	 * getHumanReadableFrequency shows as deep sleep.
	 */
	public static final int DEEP_SLEEP_FREQUENCY_VALUE = -1;

	private final Context iContext;
	private final ShellProcess iShellProcess;
	/**
	 * Null until the first successful connect; disconnect does not clear it.
	 */
	private ShellProcess.ShellProcessExecutor iShellProcessExecutor = null;

	public CpuInfo(Context context) {
		iContext = context;
		iShellProcess = new ShellProcess(getContext(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
	}

	private Context getContext() { return iContext; }

	private String getString(int id, Object... formatArguments) { return getContext().getString(id, formatArguments); }

	/**
	 * When the shell is already connected, the existing executor is kept. Returns false only if
	 * the shell cannot be opened.
	 */
	public synchronized boolean connect() {
		if (!iShellProcess.isConnected()) {
			if (!iShellProcess.connect()) return false;
			iShellProcessExecutor = iShellProcess.getShellProcessExecutor();
		}
		return true;
	}

	public synchronized void disconnect() {
		if (iShellProcess.isConnected()) {
			iShellProcess.disconnect();
		}
	}

	public boolean isConnected() { return iShellProcess.isConnected(); }

	public long getUpTime() { return SystemClock.elapsedRealtime(); }

	private String getCoreBasedFilename(String filename, int core) { return filename.replace("#", Integer.toString(core)); }

	/**
	 * "0-7" gives 7 + 1 - 0 = 8 cores, and a single value gives 1. More than one dash is rejected,
	 * and Integer.parseInt throws on any part that is not a plain number.
	 */
	public int getCoresCount() throws Exception {
		if ((iShellProcessExecutor == null) || !iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_CONTENTS_COMMAND, PROCESSORS_ENUMERATION_FILENAME))) throw new Exception(getString(R.string.cant_execute_shell_script_commands));
		String output = iShellProcessExecutor.getStandardOutput();
		if (output == null) throw new Exception(getString(R.string.processors_enumeration_file_is_empty_or_not_readable));
		String info[] = output.split("-");
		if ((info == null) || (info.length == 0) || (info.length > 2)) throw new Exception(getString(R.string.processors_enumeration_file_contents_format_is_not_supported));
		if (info.length == 1) return 1;
		else return Integer.parseInt(info[1]) + 1 - Integer.parseInt(info[0]);
	}

	/**
	 * Every core from 0 to count-1 starts offline. The online file lists numbers and ranges
	 * separated by commas, so "0-3,6" marks 0, 1, 2, 3 and 6 online. Indexes beyond the count are
	 * still added.
	 */
	public HashMap<Integer, Boolean> getCoresState() throws Exception {
		HashMap<Integer, Boolean> coresState = new HashMap<Integer, Boolean>();
		int cores = getCoresCount();
		for (int i = 0; i < cores; i++) coresState.put(i, false);
		if ((iShellProcessExecutor == null) || !iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_CONTENTS_COMMAND, PROCESSORS_ONLINE_FILENAME))) throw new Exception(getString(R.string.cant_execute_shell_script_commands));
		String output = iShellProcessExecutor.getStandardOutput();
		if (output == null) throw new Exception(getString(R.string.processors_states_file_is_empty_or_not_readable));
		for (String number : output.split(",")) {
			if (number.indexOf("-") < 0) coresState.put(Integer.parseInt(number), true);
			else {
				String limits[] = number.split("-");
				int min = Integer.parseInt(limits[0]);
				int max = Integer.parseInt(limits[1]);
				for (int i = min; i <= max; i++) coresState.put(i, true);
			}
		}
		return coresState;
	}

	public boolean isCoreOnline(int core) throws Exception {
		// For an index missing from the map, unboxing the null result throws NullPointerException.
		return getCoresState().get(core);
	}

	/**
	 * Each line holds a frequency and a count, so "1800000 500" becomes key 1800 with 5000 ms.
	 * Deep sleep is elapsedRealtime minus the summed time, floored at zero. Frequencies that
	 * collide after division overwrite each other, but both still add to the total.
	 */
	public HashMap<Integer, Long> getCoreHistory(int core) throws Exception {
		if ((iShellProcessExecutor == null) || !iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_CONTENTS_COMMAND, getCoreBasedFilename(PROCESSOR_HISTORY_FILENAME, core)))) throw new Exception(getString(R.string.cant_execute_shell_script_commands));
		String output = iShellProcessExecutor.getStandardOutput();
		if (output == null) throw new Exception(getString(R.string.processor_history_file_is_empty_or_not_readable));
		HashMap<Integer, Long> history = new HashMap<Integer, Long>();
		long totalTime = 0, millis;
		for (String line : output.split("\n")) {
			String[] data = line.split(" ");
			millis = Long.parseLong(data[1]) * TIME_IN_STATES_MULTIPLIER;
			history.put(Integer.parseInt(data[0]) / CPU_FREQUENCY_DIVIDER, millis);
			totalTime += millis;
		}
		history.put(DEEP_SLEEP_FREQUENCY_VALUE, Math.max(0, getUpTime() - totalTime));
		return history;
	}

	public HashMap<Integer, Long> getCoreHistorySecure(int core) {
		try {
			return getCoreHistory(core);
		} catch (Exception ex) {
			LogUtilities.show(this, ex);
			return null;
		}
	}

	/**
	 * The file exists when ls succeeds and writes nothing to the error stream.
	 */
	public boolean hasCoreHistory(int core) {
		return (iShellProcessExecutor != null) && iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, getCoreBasedFilename(PROCESSOR_HISTORY_FILENAME, core))) &&
			(iShellProcessExecutor.getErrorOutput() == null);
	}

	/**
	 * The space-separated available-frequencies file is preferred and converted the same way. The
	 * fallback requires the core to be online and takes the history keys, whose HashMap order is
	 * not sorted.
	 */
	public ArrayList<Integer> getCoreFrequencies(int core) throws Exception {
		if ((iShellProcessExecutor != null) && iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_CONTENTS_COMMAND, getCoreBasedFilename(PROCESSOR_AVAILABLE_FREQUENCIES_FILENAME, core)))) {
			String output = iShellProcessExecutor.getStandardOutput();
			if (output != null) {
				ArrayList<Integer> frequencies = new ArrayList<Integer>();
				for (String number : output.split(" ")) frequencies.add(Integer.parseInt(number) / CPU_FREQUENCY_DIVIDER);
				return frequencies;
			}
		}
		if (getCoresState().get(core) == false) throw new Exception(getString(R.string.core_isnt_online));
		ArrayList<Integer> frequencies = new ArrayList<Integer>();
		for (Integer frequency : getCoreHistory(core).keySet()) frequencies.add(frequency);
		// Integer.valueOf makes this call remove(Object) instead of removing by index.
		frequencies.remove(Integer.valueOf(DEEP_SLEEP_FREQUENCY_VALUE));
		return frequencies;
	}

	/**
	 * Returns the speed divided by 1000, or -1 when the file can't be read; a non-numeric value
	 * throws NumberFormatException.
	 */
	public int getCurrentSpeed(int core) {
		if ((iShellProcessExecutor != null) && iShellProcessExecutor.execute(String.format("%s %s", GET_FILE_CONTENTS_COMMAND, getCoreBasedFilename(PROCESSOR_CURRENT_SPEED_FILENAME, core)))) {
			String output = iShellProcessExecutor.getStandardOutput();
			if (output != null) return Integer.parseInt(output) / CPU_FREQUENCY_DIVIDER;
		}
		return -1;
	}

	/**
	 * The deep sleep value gets its own label; any other value is formatted with the speed_mhz
	 * string.
	 */
	public static String getHumanReadableFrequency(Context context, int frequency) {
		if (frequency == DEEP_SLEEP_FREQUENCY_VALUE) return context.getString(R.string.deep_sleep);
		else return context.getString(R.string.speed_mhz, frequency);
	}

}
