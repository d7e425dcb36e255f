/*
 * Tracks a single indeterminate progress dialog through static state, along with the activity that
 * last called show, so hide can ignore calls from other activities. Every show overload funnels
 * into the String-and-flag version, which fills in the loading string and a non-cancelable
 * default. Errors are logged rather than thrown.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.batterytile.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	/**
	 * Set in show's finally block even when building the dialog failed, so a later hide from the
	 * same activity still matches.
	 */
	private static Activity iOwner = null;
	private static ProgressDialog iDialog = null;
	
	public static synchronized void show(Activity activity, String message, boolean cancelable) {
		try {
			if ((activity != null) && (!activity.isFinishing())) {
				try {
					// A second show while a dialog is showing only swaps the message. The cancelable
					// flag of the first call is kept.
					if ((iDialog == null) || (! iDialog.isShowing()) || (iOwner.isDestroyed())) {
						// A new dialog is built when none is tracked, when the tracked one is no
						// longer showing, or when its owner activity was destroyed.
						iDialog = new ProgressDialog(activity, R.style.AppThemeDialog);
						iDialog.setIndeterminate(true);
						iDialog.setMessage(message);
						iDialog.setCancelable(cancelable);
						iDialog.show();
					} else iDialog.setMessage(message);
				} catch (Exception e) {
					// Just ignore it, can't create dialog
					LogUtilities.show(ProgressDialogViewer.class, e);
				} finally {
					iOwner = activity;
				}
			}
		} catch (Exception e) { 
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
    
    public static synchronized void show(Activity activity, String message) { show(activity, message, false); }

	/**
	 * The string is resolved through the activity before the main overload's null check, so a null
	 * activity throws here instead of being ignored.
	 */
	public static synchronized void show(Activity activity, int resid, boolean cancelable) { show(activity, activity.getString(resid), cancelable); }
    
    public static synchronized void show(Activity activity, int resid) { show(activity, resid, false); }
    
    public static synchronized void show(Activity activity, boolean cancelable) { show(activity, R.string.loading, cancelable); }

    public static synchronized void show(Activity activity) { show(activity, false); }

    public static synchronized void hide(Activity activity) {
		try {
			if ((iDialog != null) && (iDialog.isShowing())) {
				// A null owner also matches, so any activity can dismiss a dialog with no recorded
				// owner.
				if ((iOwner == activity) || (iOwner == null)) {
					try {
						iDialog.dismiss();
					} catch (Exception e) {
						// Just ignore it, can't remove dialog
			            LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						// Both fields are cleared even when dismiss threw, so the next show always
						// builds a fresh dialog.
						iDialog = null;
						iOwner = null;
					}
				}
			}
		} catch (Exception e) { 
			LogUtilities.show(ProgressDialogViewer.class, e); 
		}
    }
}
