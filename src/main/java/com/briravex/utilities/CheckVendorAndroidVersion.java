/*
 * An AsyncTask base whose getVendor runs getprop through a non-root ShellProcess to tell MIUI and
 * OnePlus devices apart, returning null for anything else. Subclasses supply doInBackground, where
 * getVendor can run off the main thread.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

public abstract class CheckVendorAndroidVersion extends AsyncTask<Void, Void, Object> {
	protected static final String MIUI = "miui";
	protected static final String ONEPLUS = "oneplus";
	private final Context iContext;
	
	public CheckVendorAndroidVersion(Context context) {
		super();
		iContext = context;
	}
	
	protected Context getContext() { return(iContext); }
	
	protected String getVendor() {
		ShellProcess process = new ShellProcess(getContext(), ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (process.connect()) {
	        try {
	        	final String property_name = "ro.miui.ui.version.name";
	        	ShellProcess.ShellProcessExecutor executor = process.getShellProcessExecutor();
	        	executor.execute("getprop " + property_name);
	        	String output = executor.getStandardOutput();
	        	// Any non-empty MIUI version property wins before the brand is checked, so this
	        	// order decides which tag a device gets.
	        	if ((output != null) && (!output.isEmpty())) return(MIUI);
	        	final String property_brand = "ro.product.brand";
	        	executor.execute("getprop " + property_brand);
	        	output = executor.getStandardOutput();
	        	// The brand must match exactly, case included. Once connected, the shell is
	        	// disconnected on every path, and exceptions are only logged.
	        	if ((output != null) && (output.equals("OnePlus"))) return(ONEPLUS);
	        } catch (Exception e) { 
	        	LogUtilities.show(this, e);
	        } finally {
	        	process.disconnect();
	        }
		}
		return(null);
	}
	
	protected void onPostExecute(Object value) {
		// Nothing to do here...
	}
}
