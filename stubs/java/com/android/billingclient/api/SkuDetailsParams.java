// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	private String iType;
	private List<String> iSkusList;

	public static Builder newBuilder() { return new Builder(); }

	List<String> getSkusList() { return iSkusList; }

	public static class Builder {
		private final SkuDetailsParams iParams = new SkuDetailsParams();

		public Builder setType(String type) {
			iParams.iType = type;
			return this;
		}

		public Builder setSkusList(List<String> skusList) {
			iParams.iSkusList = skusList;
			return this;
		}

		public SkuDetailsParams build() { return iParams; }
	}
}
