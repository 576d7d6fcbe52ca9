package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Play Store's billing service, which a run binds in Robolectric: it sells the
 * products it is given at their prices and answers unpaid, so a purchase ends cancelled, unless a
 * test's own call to pay has it sign the purchase data with a key that the test made.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices = new HashMap<String, String>();
	private final Map<String, String> owned = new HashMap<String, String>();
	private String sku;
	private String developerPayload;
	private PrivateKey payer;
	private String paidPayload;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	public void sell(String sku, String price) {
		prices.put(sku, price);
	}

	/** The next purchase is paid and signed with key; its payload is the one given, or (null) the game's. */
	public void pay(PrivateKey key, String payload) {
		payer = key;
		paidPayload = payload;
	}

	public boolean owns(String sku) {
		return owned.containsValue(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + prices.get(sku) + "\"}");
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", !prices.containsKey(sku) ? 4 : owns(sku) ? 7 : 0);
		if (answer.getInt("RESPONSE_CODE") == 0) {
			this.sku = sku;
			this.developerPayload = developerPayload;
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/** The purchase screen that activity asked for ends, paid or cancelled. */
	public void finishPurchase(Activity activity) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent();
		if (payer == null) {
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
			return;
		}
		String token = "token-" + sku + "-" + System.nanoTime();
		String purchase = new JSONObject().put("orderId", "GPA." + token).put("packageName", activity.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", paidPayload != null ? paidPayload : developerPayload)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(payer);
		signer.update(purchase.getBytes("UTF-8"));
		owned.put(token, sku);
		payer = null;
		result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
	}
}
