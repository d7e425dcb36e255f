// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, owns no purchase, offers every SKU asked for, and every buy flow ends as
 * cancelled by the user. Listeners are called before each call returns.
 */
public class BillingClient {
	public static final class BillingResponseCode {
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int OK = 0;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	private final PurchasesUpdatedListener iListener;
	private boolean iReady = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		iListener = listener;
	}

	public static Builder newBuilder(Context context) { return new Builder(); }

	public boolean isReady() { return iReady; }

	public void startConnection(BillingClientStateListener listener) {
		iReady = true;
		listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, null));
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, null), new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
		listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, null), details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		iListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "No store on this device"), null);
		return new BillingResult(BillingResponseCode.OK, null);
	}

	/**
	 * Ignores the purchase token and always reports OK, whereas the library checks the purchase
	 * with Google Play.
	 */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		if (listener != null) listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, null));
	}

	public static class Builder {
		private PurchasesUpdatedListener iListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			iListener = listener;
			return this;
		}

		public Builder enablePendingPurchases() { return this; }

		/**
		 * Builds even without a listener or an enablePendingPurchases call, where the library
		 * throws.
		 */
		public BillingClient build() { return new BillingClient(iListener); }
	}
}
