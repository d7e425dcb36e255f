// Stand-in for Google Play Billing (not rebuilt here): only what InAppPurchaseObserver uses. It answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String iOrderId, iPurchaseToken;
	private final List<String> iSkus;
	private final int iPurchaseState;
	private final long iPurchaseTime;
	private final boolean iAcknowledged;

	/**
	 * The library builds a Purchase from purchase JSON and a signature; this constructor takes
	 * each field directly.
	 */
	public Purchase(String orderId, List<String> skus, int purchaseState, long purchaseTime, String purchaseToken, boolean acknowledged) {
		iOrderId = orderId;
		iSkus = skus;
		iPurchaseState = purchaseState;
		iPurchaseTime = purchaseTime;
		iPurchaseToken = purchaseToken;
		iAcknowledged = acknowledged;
	}

	public String getOrderId() { return iOrderId; }

	public List<String> getSkus() { return iSkus; }

	public int getPurchaseState() { return iPurchaseState; }

	public long getPurchaseTime() { return iPurchaseTime; }

	public String getPurchaseToken() { return iPurchaseToken; }

	public boolean isAcknowledged() { return iAcknowledged; }
}
