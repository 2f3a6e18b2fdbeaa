/*
 * Sends purchase, renewal, login and registration events to Kochava. Every event passes through
 * updateTracker, which adds the current date, a quantity of 1, USD as the currency and the user's
 * identity. Every public method stops early when KochavaConfig.enabled is false.
 */
package com.talretor.securebrowser.tracking.kochava;

import android.text.TextUtils;

import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.tracking.CustomTrackers;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.utils.PurchaseHelper;
import com.kochava.base.Tracker;

import java.util.Date;

public class KochavaTracking {

	private static final class KochavaTrackingHolder {
        private static final KochavaTracking instance = new KochavaTracking();
    }

    public static KochavaTracking getInstance() {
        return KochavaTrackingHolder.instance;
    }



	/**
	 * The name and user id both get the account user name, while the user-name field gets the
	 * email.
	 */
	private static Tracker.Event updateTracker(Tracker.Event event) {
		return event
				.setDate(new Date())
				.setQuantity(1.0)
				.setName(AuthenticationHelper.getInstnace().getUserName(TalretorVPNApplication.getInstance()))
				.setCurrency("USD")
				.setUserName(AuthenticationHelper.getInstnace().getUserEmail(TalretorVPNApplication.getInstance()))
				.setUserId(AuthenticationHelper.getInstnace().getUserName(TalretorVPNApplication.getInstance()));
	}

	/**
	 * A non-null purchase produces a standard purchase event carrying the Google Play receipt. A
	 * null purchase produces a custom renewal event with no receipt.
	 */
	private void trackPurchase(Purchase purchase, String sku){
		if(!KochavaConfig.enabled) return;
		Tracker.Event tracker;
		if(purchase != null) {
			tracker = updateTracker(new Tracker.Event(Tracker.EVENT_TYPE_PURCHASE));
		}else {
			tracker = updateTracker(new Tracker.Event(CustomTrackers.VPN_SUBSCRIPTION_RENEWED));
		}
		tracker = purchase != null ? tracker.setGooglePlayReceipt(purchase.getOriginalJson(), purchase.getSignature()) : tracker;
		// An empty sku falls back to the purchase's own sku. The public callers always supply
		// either a non-empty sku or a non-null purchase.
		tracker = tracker.setContentId(TextUtils.isEmpty(sku) ? purchase.getSku() : sku);
		// The price is the PurchaseHelper amount divided by 100.0, so 999 is sent as 9.99.
		Tracker.sendEvent(tracker.setPrice(PurchaseHelper.getPurchaseAmount(TextUtils.isEmpty(sku) ? purchase.getSku() : sku)/100.0));
	}

	public void trackSubsRenew(String sku){
		if(!KochavaConfig.enabled) return;
		// Null or empty skus are dropped, because a renewal has no purchase to fall back on.
		if(!TextUtils.isEmpty(sku))
			trackPurchase(null, sku);
	}

	public void trackPurchase(Purchase purchase){
		if(!KochavaConfig.enabled) return;
		// The sku is left null so the private method reads it from the purchase.
		if(purchase != null)
			trackPurchase(purchase, null);
	}

	// 8 is Kochava's registration-complete event type
	public void trackRegister(boolean login){
		// Passing true sends the custom login event, and passing false sends the numeric event
		// type. Both are enriched by updateTracker.
		if(!KochavaConfig.enabled) return;
		Tracker.sendEvent(updateTracker(login ? new Tracker.Event(CustomTrackers.VPN_LOGIN) : new Tracker.Event(8)));
	}

}
