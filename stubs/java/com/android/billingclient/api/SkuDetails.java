// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
	private final String iSku;

	SkuDetails(String sku) {
		iSku = sku;
	}
}
