/*
 * Tracks whether the user owns the in-app product whose SKU is the package name plus ".pro", using
 * Google Play Billing, and broadcasts changes to that state and to billing availability. The
 * constructor builds a BillingClient and connects; once connected, the client either queries
 * existing purchases or, if an activity is waiting to buy, fetches the SKU details and launches
 * the purchase flow. Purchase results come back through onPurchasesUpdated, which acknowledges new
 * purchases and updates the cached paid flag and the stored verification time.
 * iSynchronizationObject guards iConnecting and iActivity, and hasPayedFor re-queries purchases
 * when the cached answer has gone stale.
 */
package com.briravex.batterytile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED", ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED", EXTRA_STATE = "state";
	/**
	 * Cache windows in milliseconds: 12 * 3600 * 1000 = 43,200,000 (12 hours) after a positive
	 * check and 3,600,000 (1 hour) after a negative one; both products fit in int before widening
	 * to long.
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 3600 * 1000, HAS_PAYED_FOR_CACHE_TIME_IF_KO = 3600 * 1000;

	private final static String PRO_PACKAGE_SUFFIX = ".pro";

	private final Context iContext;
	private final Object iSynchronizationObject = new Object();
	private BillingClient iBillingClient;
	/**
	 * iBillingSupported is set only in onBillingSetupFinished, so buyProVersion(Activity) returns
	 * false until setup has reported.
	 */
	private boolean iBillingSupported = false, iHasPayedFor = false;
	private final String iProPackageName;
	/**
	 * Activity waiting to start a purchase; while it is non-null, a completed connection launches
	 * the purchase instead of querying purchases.
	 */
	private Activity iActivity = null;
	/**
	 * Stops a second startConnection while one is pending; it is reset in
	 * onBillingServiceConnected and onBillingServiceDisconnected.
	 */
	private boolean iConnecting = false;

	InAppPurchaseObserver(Context context) {
		iContext = context;
		iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		showLog("Trying to setup billing service");
		iBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		connect();
	}

	private void showLog(Exception e) { LogUtilities.show(this, e); }
	private void showLog(String message) { LogUtilities.show(this, message); }

	private void showLog(BillingResult result, String message) {
		String debugMessage = result.getDebugMessage();
		// For response code 0, an empty debug message gives "Billing setup completion result is
		// 0", and a message "m" gives "... is 0 (m)".
		showLog(String.format("%s completion result is %s", message, String.format(StringUtilities.isNullOrEmpty(debugMessage) ? "%d" : "%d (%s)", result.getResponseCode(), debugMessage)));
	}

	private void connect() {
		showLog("Trying to connect to billing service");
		synchronized (iSynchronizationObject) {
			// When the client is already ready, the connected handling runs at once, so callers
			// get a purchase query or a purchase flow without reconnecting.
			if (iBillingClient.isReady()) onBillingServiceConnected();
			else if (! iConnecting) {
				iConnecting = true;
				iBillingClient.startConnection(this);
			}
		}
	}

	/**
	 * Querying goes through connect(): the connected handler queries purchases when no activity is
	 * waiting.
	 */
	private void queryPurchases() { connect(); }

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		showLog(billingResult, "Billing setup");
		// Nothing is broadcast unless the client reports ready, and in that case iBillingSupported
		// keeps its previous value.
		if (iBillingClient.isReady()) {
			onBillingServiceConnected();
	        iBillingSupported = billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
			iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
		}
	}

	private void onBillingServiceConnected() {
		// The monitor is reentrant, so this is safe to reach from connect() and
		// buyProVersion(Activity), which already hold the lock.
		synchronized (iSynchronizationObject) {
			showLog("Billing service connected");
			iConnecting = false;
			Activity activity = iActivity;
			if (activity == null) iBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
	            @Override
	            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
	                // startup = true only changes the log label; the result is handled like a live
	                // update.
	                onPurchasesUpdated(billingResult, purchases, true);
	            }
	        });
			else buyProVersion(activity);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		synchronized (iSynchronizationObject) {
			showLog("Billing service disconnected");
			iConnecting = false;
		}
	}

	private void onProPackageBuyStateChanged(boolean hasPayedFor) {
		synchronized (iSynchronizationObject) {
			showLog(String.format("PRO package %s been bought", hasPayedFor ? "has" : "hasn't"));
			// This timestamp is the base that hasPayedFor adds its cache window to.
			ApplicationPreferences.putLong(iContext, "last-license-verification-time", System.currentTimeMillis());
			iHasPayedFor = hasPayedFor;
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, hasPayedFor));
		}
	}

	private boolean checkIfPurchaseRefunded(Purchase purchase) {
        // Refunds are not checked: purchases are never treated as refunded
        return false;
    }

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		showLog(billingResult, "Buy acknowledge");
		// Only acknowledgements of the pro SKU register this listener, so success here means the
		// pro version is paid.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) onProPackageBuyStateChanged(true);
	}

	private boolean isProVersionSku(Purchase purchase) {
		List<String> skus = purchase.getSkus();
		if (skus != null) for (String sku : skus) if (iProPackageName.equals(sku)) return true;
		return false;
	}

	private boolean acknowledgePurchase(Purchase purchase) {
		showLog(String.format("Trying to acknowledge order identified by '%s' and related to SKUs identified by '%s' (purchased on %s)", purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "), DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)));
        boolean proVersionSku;
        // The listener is passed only for the pro SKU; other purchases are acknowledged with no
        // callback. The return value tells the caller whether an acknowledgement that will mark
        // the version paid is pending.
        iBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (proVersionSku = isProVersionSku(purchase)) ? this : null);
        return proVersionSku;
	}

	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, boolean startup) {
		showLog(billingResult, startup ? "Purchases requested by the app" : "Purchases updated");
		boolean found = false, acknowledged = false, refunded = false;
        if (purchases != null && (! purchases.isEmpty())) for (Purchase purchase : purchases) {
			showLog(
				String.format(
				"State of order identified by '%s' related to SKUs identified by '%s' is '%s' (purchased on %s)",
				purchase.getOrderId(),
				StringUtilities.join(purchase.getSkus(), ", ", " and "),
				StringUtilities.getStringByIndex(new String [] { "unespecified", "purchased", "pending" }, purchase.getPurchaseState(), "unknown"),
				DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)
				)
			);
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // An unacknowledged pro purchase is not counted as found; its paid state is set
                // later by onAcknowledgePurchaseResponse.
                if (! purchase.isAcknowledged()) acknowledged |= acknowledgePurchase(purchase);
                else if (checkIfPurchaseRefunded(purchase)) {
                    if (isProVersionSku(purchase)) refunded = true;
                }
                else if (isProVersionSku(purchase)) found = true;
            }
        }
        // If a pro purchase was found, the result is true. If none was found and no
        // acknowledgement is pending, the result is false, including for a null or empty list or
        // an error result. If a pro acknowledgement is pending, nothing is changed here.
        if (found || ((! acknowledged) && (! refunded))) onProPackageBuyStateChanged(found);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		onPurchasesUpdated(billingResult, purchases, false);
	}

	public void cancelBuyProVersion() {
		synchronized (iSynchronizationObject) { iActivity = null; }
	}

	public boolean isBillingSupported() { return iBillingSupported; }
	public boolean hasPayedFor() {
	    boolean hasPayedFor = iHasPayedFor;
		// Example: paid, last check at T gives a re-query after T + 12 h; unpaid, after T + 1 h.
		// With no stored time (0), the next check is at 3,600,000 ms, so it queries at once.
		long currentTime = System.currentTimeMillis(), timeToCheckLicense = ApplicationPreferences.getLong(iContext, "last-license-verification-time", 0) + (hasPayedFor ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO);
		// A check time more than 24 h ahead means the stored time lies in the future, so the code
		// forces a query. The cached value is returned now, and any change arrives later by
		// broadcast.
		if ((timeToCheckLicense < currentTime) || (timeToCheckLicense > (currentTime + (24 * 3600 * 1000)))) queryPurchases();
		return hasPayedFor;
	}
	
	private void buyProVersion(SkuDetails skuDetails) {
		Activity activity;
		synchronized (iSynchronizationObject) {
			// Taking and clearing iActivity under the lock means each buy request launches at most
			// one flow.
			activity = iActivity;
			iActivity = null;
		}
		if ((activity != null) && (! activity.isFinishing()) && (! activity.isDestroyed())) {
			showLog("Launching purchase flow activity");
			iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
		}
	}
	
	private void buyProVersion() {
		try {
			iBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(), new SkuDetailsResponseListener() {
		        @Override
		        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					showLog(billingResult, "Querying PRO InApp SKU");
		            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
		            	// Only exactly one SKU detail launches the flow; otherwise nothing
		            	// launches and iActivity stays set.
		            	if ((skuDetailsList != null) && (skuDetailsList.size() == 1)) buyProVersion(skuDetailsList.get(0));
		            }
		        }
		    });
		} catch (Exception e) {
			showLog(e);
			// On failure, the pending activity is dropped so that a later connection does not
			// start a purchase.
			cancelBuyProVersion();
		}
	}

	/**
	 * Returns true when billing is supported and the request was recorded; the purchase itself
	 * proceeds asynchronously after SKU details arrive or after connecting.
	 */
	public boolean buyProVersion(Activity activity) {
		boolean result = false;
		if (iBillingSupported) {
			synchronized (iSynchronizationObject) {
				result = true;
				iActivity = activity;
				if (iBillingClient.isReady()) buyProVersion();
				else if (iBillingSupported) connect();
			}
		}
		return result;
	}
	
}
