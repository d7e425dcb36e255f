/*
 * Wraps Android logcat with a shared tag, a level threshold and an optional append-only text file
 * under the app's external files directory. Every show overload prefixes the message with the
 * caller's simple class name, checks iLogMode against a level, writes to logcat and, only once
 * iLogFile is set, appends timestamped lines through logToFile. initialize sets the context, mode
 * and file path that the static methods share, so file output starts only after it runs.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LogUtilities {
		/**
		 * Levels compare with >=: errors log when iLogMode is at least DEBUG_ERRORS, plain
		 * messages when at least DEBUG_INFO, so DEBUG_NONE silences both.
		 */
		public static final int DEBUG_NONE = 0;
		public static final int DEBUG_ERRORS = 1;
		public static final int DEBUG_INFO = 2;
		public static final int DEBUG_ALL = 99;
		
		private static String iTag = "";
		/**
		 * Until initialize runs, every level is logged to logcat, but never to the file.
		 */
		private static int iLogMode = DEBUG_ALL;
		private static Context iContext;
		private static String iLogFile;
		
		public static void setTag (String tag) { iTag = tag; }
		
		/**
		 * Keeps the text after the last dot, so "com.briravex.utilities.LogUtilities" gives
		 * "LogUtilities"; a name without dots is returned unchanged.
		 */
		private static String getMinimizedClassName (String className) {
			int index = className.lastIndexOf(".");
			return index < 0 ? className : className.substring(index + 1);
		}
		
		/**
		 * Opens the file in append mode on each call and closes it in finally; any exception,
		 * including a failed open, is swallowed so logging never throws to the caller.
		 */
		private static void logToFile (String prefix, String[] lines) {
			try {
				String date = DateTimeUtilities.getDateTimeString(iContext, System.currentTimeMillis(), true, false);
				BufferedWriter writer = new BufferedWriter(new FileWriter(iLogFile, true));
				try {
					// Each written line, prefix first, starts with the same timestamp taken once
					// per call.
					if (prefix != null) writer.write(date + ": " + prefix + "\n");
					if (lines != null) {
						for (int i=0 ; i<lines.length ; i++) writer.write(date + ": " + lines[i] + "\n");
					}
				} catch (Exception ignore) {
				} finally {
					try { writer.close(); } catch (Exception ignore) {}
				}
			} catch (Exception ignore) { }
		}
		
		// Writes the message, the stack trace and every chained cause
		private static void logToFile (String prefix, Throwable throwable) {
			List<String> lines = new ArrayList<>();
			// Lines are the top-level message, then each throwable's frames, with a " Caused by"
			// line carrying the next cause's message before that cause's frames.
			lines.add(throwable.getMessage());
			while (throwable != null) {
				StackTraceElement[] elements = throwable.getStackTrace();
				// A null stack trace ends the walk, leaving any deeper causes unwritten.
				if (elements == null) break;
				for (int i=0 ; i<elements.length ; i++) {
					lines.add(String.format("  at %s.%s (%s:%d)", elements[i].getClassName(), elements[i].getMethodName(), elements[i].getFileName(), elements[i].getLineNumber()));
				}
				throwable = throwable.getCause();
				if (throwable != null) lines.add(String.format(" Caused by %s", throwable.getMessage()));
			}
			logToFile(prefix, lines.toArray(new String[lines.size()]));
		}
		
		/**
		 * When message is null, logcat gets only the throwable line, but the file prefix still
		 * reads "ClassName: null".
		 */
		public static void show (Object owner, String message, Throwable throwable) { 
			if (iLogMode >= DEBUG_ERRORS) {
				String className = getMinimizedClassName(owner.getClass().getName());
				if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
				Log.e(iTag, String.format("%s: %s", className, throwable.getMessage()));
				// The full stack goes to standard error as well as to the file.
				throwable.printStackTrace();
				if (iLogFile != null) logToFile(String.format("%s: %s", className, message), throwable);
			}
		}
		
		public static <T> void show (Class<T> theClass, String message, Throwable throwable) {
			if (iLogMode >= DEBUG_ERRORS) {
				String className = getMinimizedClassName(theClass.getName());
				if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
				Log.e(iTag, String.format("%s: %s", className, throwable.getMessage()));
				throwable.printStackTrace();
				if (iLogFile != null) logToFile(String.format("%s: %s", className, message), throwable);
			}
		}
		
		public static void show (Object owner, Throwable throwable) { show(owner, null, throwable); }

		public static <T> void show (Class<T> theClass, Throwable throwable) { show(theClass, null, throwable); }
		
		/**
		 * Debug-level messages go to the file as a single prefix line with no further lines.
		 */
		public static void show (Object owner, String message) {
			if (iLogMode >= DEBUG_INFO) {
				message = String.format("%s: %s", getMinimizedClassName(owner.getClass().getName()), message);
				Log.d(iTag, message);
				if (iLogFile != null) logToFile(message, (String[]) null);
			}
		}
		
		public static <T> void show (Class<T> theClass, String message) {
			if (iLogMode >= DEBUG_INFO) {
				message = String.format("%s: %s", getMinimizedClassName(theClass.getName()), message);
				Log.d(iTag, message);
				if (iLogFile != null) logToFile(message, (String[]) null);
			}
		}
		
		public static String getLogFilename (Context context) { return String.format("%s/log.txt",context.getExternalFilesDir(null)); }
		
		public static File getLogFile (Context context) { return new File(getLogFilename(context)); }
		
		/**
		 * iLogFile is assigned after the startup message, so that message reaches logcat (when
		 * mode allows DEBUG_INFO) but not the file.
		 */
		public static void initialize (Context context, int mode, boolean logToFile) {
			iContext = context;
			iLogMode = mode;
			String logFile = logToFile ? getLogFilename(context) : null;
			if (logToFile) show(context, String.format("Log initialized with [log-mode=%d, log-file='%s'", mode, logFile == null ? "" : logFile));
			iLogFile = logFile;
		}
		
		public static void initialize (Context context, int mode, boolean logToFile, Thread.UncaughtExceptionHandler handler) {
			// Installs the handler before the logger is set up, so it is in place even if
			// initialize fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
			initialize(context, mode, logToFile);
		}
		
		/**
		 * True only after an initialize call with logToFile set.
		 */
		public static boolean isLoggingToFile () { return iLogFile != null; }
	}
