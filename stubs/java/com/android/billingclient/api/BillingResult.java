// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

public class BillingResult {
	private final int iResponseCode;
	private final String iDebugMessage;

	public BillingResult(int responseCode, String debugMessage) {
		iResponseCode = responseCode;
		iDebugMessage = debugMessage;
	}

	public int getResponseCode() { return iResponseCode; }

	public String getDebugMessage() { return iDebugMessage; }
}
