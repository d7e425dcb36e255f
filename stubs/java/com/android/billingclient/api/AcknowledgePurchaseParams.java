// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	private String iPurchaseToken;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final AcknowledgePurchaseParams iParams = new AcknowledgePurchaseParams();

		public Builder setPurchaseToken(String purchaseToken) {
			iParams.iPurchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() { return iParams; }
	}
}
