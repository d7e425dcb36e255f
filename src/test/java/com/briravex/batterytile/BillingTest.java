package com.briravex.batterytile;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static com.briravex.batterytile.Host.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the in-app purchase observer that Main holds, read by reflection, and reads the pro state
 * from the broadcasts it sends. The tests check that setup already announces the unpaid state and
 * that only a purchased, acknowledged pro purchase makes the app paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, null);

	private static InAppPurchaseObserver observer() { return ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver"); }

	private static Purchase purchase(String sku, int state, boolean acknowledged) {
		return new Purchase("order", Collections.singletonList(sku), state, System.currentTimeMillis(), "token", acknowledged);
	}

	private static Boolean lastProState() {
		Boolean state = null;
		// The last matching broadcast wins, so the result is the latest state; null means none was
		// sent, and a broadcast lacking the extra would read as true.
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(intent.getAction())) state = intent.getBooleanExtra(InAppPurchaseObserver.EXTRA_STATE, true);
		return state;
	}

	@Test
	public void setupQueriesPurchasesAndTheBuyFlowEndsUnpaid() {
		assertTrue(Main.getInstance().canBuyProVersion());
		assertEquals(Boolean.FALSE, lastProState());
		// Clearing here lets the next check prove that the buy flow itself broadcast false again.
		shadowOf(app()).clearBroadcastIntents();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(observer().buyProVersion(activity));
		assertEquals(Boolean.FALSE, lastProState());
		assertFalse(Main.getInstance().hasPayedFor());
	}

	@Test
	public void onlyAnOwnedProPurchaseMakesItPaid() {
		List<String> skus = List.of("com.briravex.batterytile.other", "com.briravex.batterytile.pro");
		// Neither purchase counts: one is purchased but for another product, the other is the pro
		// product in a state other than purchased.
		observer().onPurchasesUpdated(OK, List.of(purchase(skus.get(0), Purchase.PurchaseState.PURCHASED, false), purchase(skus.get(1), 2, false)));
		assertFalse(Main.getInstance().hasPayedFor());
		observer().onPurchasesUpdated(OK, List.of(purchase(skus.get(1), Purchase.PurchaseState.PURCHASED, true)));
		assertTrue(Main.getInstance().hasPayedFor());
	}
}
