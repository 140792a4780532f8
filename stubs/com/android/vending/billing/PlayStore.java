// Stand-in for the Play Store billing service: nothing can be bought here;
// only a test's own() call gives the user a subscription.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class PlayStore extends Binder implements IInAppBillingService {

	private final ArrayList<String> skus = new ArrayList<String>();
	private final ArrayList<String> purchases = new ArrayList<String>();

	public void own(String sku, String purchaseToken) {
		skus.add(sku);
		purchases.add(new JSONObject(Map.of("productId", sku, "purchaseToken", purchaseToken)).toString());
	}

	/**
	 * Ignores type and continuation token and gives no INAPP_DATA_SIGNATURE_LIST, unlike the Play
	 * Store service, which sends signatures.
	 */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(skus));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 3); // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
		return bundle;
	}
}
