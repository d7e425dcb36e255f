package com.briravex.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * One long-lived sh process that runs commands one at a time and keeps each command's standard
 * and error output apart.
 */
public class ShellProcess {
	public enum RootMode { ROOT_NOT_NEEDED }

	/**
	 * Echoed to both outputs after each command, so the reader knows where its output ends.
	 */
	private static final String END_MARKER = "--shell-process-command-ended--";

	private final Context iContext;
	private final RootMode iRootMode;
	private Process iProcess = null;
	private ShellProcessExecutor iShellProcessExecutor = null;

	public ShellProcess(Context context, RootMode rootMode) {
		iContext = context;
		iRootMode = rootMode;
	}

	public synchronized boolean connect() {
		if (iProcess != null) return true;
		try {
			iProcess = new ProcessBuilder("sh").start();
			iShellProcessExecutor = new ShellProcessExecutor(iProcess);
			return true;
		} catch (IOException e) {
			LogUtilities.show(this, e);
			return false;
		}
	}

	public synchronized boolean isConnected() { return iProcess != null; }

	public synchronized void disconnect() {
		if (iProcess != null) {
			try { iProcess.getOutputStream().close(); } catch (IOException ignore) { }
			iProcess.destroy();
			iProcess = null;
			iShellProcessExecutor = null;
		}
	}

	public synchronized ShellProcessExecutor getShellProcessExecutor() { return iShellProcessExecutor; }

	public class ShellProcessExecutor {
		private final Writer iInput;
		private final BufferedReader iOutput, iError;
		private String iStandardOutput = null, iErrorOutput = null;

		private ShellProcessExecutor(Process process) {
			iInput = new OutputStreamWriter(process.getOutputStream());
			iOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			iError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		}

		/**
		 * False only when the shell could not run the command at all; a command that fails, such
		 * as cat of a missing file, still ran and leaves its message in the error output.
		 */
		public synchronized boolean execute(String command) {
			iStandardOutput = iErrorOutput = null;
			try {
				iInput.write(String.format("%s\necho %s\necho %s >&2\n", command, END_MARKER, END_MARKER));
				iInput.flush();
				iStandardOutput = read(iOutput);
				iErrorOutput = read(iError);
				return true;
			} catch (IOException e) {
				LogUtilities.show(this, e);
				return false;
			}
		}

		// Output whose last line has no line break gets the marker on that same line
		private String read(BufferedReader reader) throws IOException {
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				int end = line.indexOf(END_MARKER);
				text.append((end < 0) ? line : line.substring(0, end)).append('\n');
				if (end >= 0) {
					String output = text.toString().trim();
					return output.isEmpty() ? null : output;
				}
			}
			throw new IOException("The shell has ended");
		}

		/**
		 * The last command's standard output, trimmed, or null when it wrote none.
		 */
		public synchronized String getStandardOutput() { return iStandardOutput; }

		public synchronized String getErrorOutput() { return iErrorOutput; }
	}
}
