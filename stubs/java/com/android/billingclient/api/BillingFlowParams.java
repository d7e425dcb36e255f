// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
	private SkuDetails iSkuDetails;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final BillingFlowParams iParams = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			iParams.iSkuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() { return iParams; }
	}
}
