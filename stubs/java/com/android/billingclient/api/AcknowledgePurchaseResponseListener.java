// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
