/*
 * Binds the store's billing service, reads prices for the game's SKUs, runs a purchase through the
 * store's buy intent and hands verified purchases to the subclass. initPurchase must come first:
 * it sets the key and, once the service is connected and supported, the service field that
 * buyItemInMainThread checks. The kind and order id of the pending buy sit in fields between
 * buyItemInMainThread and onActivityResult, so only the latest buy's values are kept. Subclasses
 * supply the callbacks for prices, finished purchases and logging.
 */
package com.zaldavo.billing;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.zaldavo.game.sod.R;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play In-app Billing (version 3). Kind 0 is a consumable, consumed as soon as it is bought
 * so that it can be bought again; other kinds stay owned.
 */
public abstract class PurchaseOfflineActivity extends Cocos2dxActivity {
	private static final int API_VERSION = 3;
	/**
	 * onActivityResult matches this code to tell the buy result apart from other activity results.
	 */
	private static final int REQUEST_BUY = 10001;
	private static final String ITEM_TYPE = "inapp";
	
	private String publicKey;
	private ServiceConnection connection;
	private IInAppBillingService service;
	private int buyKind;
	private String buyOrderId;
	
	/**
	 * Bought: sku, the game's order id and the purchase's signature
	 */
	protected abstract void buyItemFinished(String sku, String demand, String sign);
	
	protected abstract void setSkuPrice(String sku, String price);
	
	protected abstract void queryInventoryStarted();
	
	/**
	 * @param failed true where the prices could not be had
	 */
	protected abstract void queryInventoryFinished(boolean failed);
	
	protected abstract void logPurchase(String item, String eventName);
	
	/**
	 * The SKUs whose prices are wanted, or null
	 */
	protected abstract ArrayList<String> getSkuListForPrice();
	
	/**
	 * Bind the billing service; the key (base64 X.509) verifies the purchases
	 */
	public void initPurchase(String base64PublicKey) {
		publicKey = base64PublicKey;
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// A response code of 0 means supported; any other code, a null binder or a
					// RemoteException falls through to clearing service and showing the dialog.
					if (service != null && service.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE) == 0) {
						queryPrices();
						return;
					}
				} catch (RemoteException e) {
				}
				// With service null, a later buy is only logged instead of reaching a service that
				// cannot sell.
				service = null;
				showBillingNotSupported();
			}
			
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService returns false when nothing answers the intent; connection is then nulled so
		// that onDestroy skips unbinding.
		if (!bindService(intent.setPackage("com.android.vending"), connection, BIND_AUTO_CREATE)) {
			connection = null;
			showBillingNotSupported();
		}
	}
	
	private void queryPrices() {
		logPurchase(ITEM_TYPE, "billing set up");
		queryInventoryStarted();
		boolean failed = false;
		ArrayList<String> skus = getSkuListForPrice();
		// With no SKU list, no query is made and the finish is reported as not failed.
		if (skus != null) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			try {
				Bundle details = service.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE, query);
				// Any nonzero response code marks the query failed, and no prices are set.
				failed = details.getInt("RESPONSE_CODE") != 0;
				if (!failed) {
					// Each entry is a JSON string whose productId and price go to setSkuPrice; a
					// parse error part way keeps the prices set so far but still marks the query
					// failed.
					for (String detail : details.getStringArrayList("DETAILS_LIST")) {
						JSONObject sku = new JSONObject(detail);
						setSkuPrice(sku.getString("productId"), sku.getString("price"));
					}
				}
			} catch (RemoteException | JSONException e) {
				failed = true;
			}
		}
		queryInventoryFinished(failed);
	}
	
	private void showBillingNotSupported() {
		logPurchase(ITEM_TYPE, "billing not supported");
		new AlertDialog.Builder(this)
				.setTitle(R.string.billing_not_supported_title)
				.setMessage(R.string.billing_not_supported_message)
				.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
					}
				})
				.show();
	}
	
	/**
	 * Start buying sku, with the game's orderId as the developer payload
	 */
	public void buyItemInMainThread(int kind, String sku, String orderId) {
		try {
			// Covers initPurchase not yet called, an unsupported service and a disconnect; the
			// exception is caught below, so the buy is only logged.
			if (service == null) {
				throw new IllegalStateCheckException("Billing is not set up: can't buy " + sku);
			}
			Bundle buy = service.getBuyIntent(API_VERSION, getPackageName(), sku, ITEM_TYPE, orderId);
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			logPurchase(sku, "buy asked: " + buy.getInt("RESPONSE_CODE"));
			// The buy intent is absent when the store refuses; nothing starts then, and the
			// pending fields keep their earlier values.
			if (buyIntent != null) {
				// Stored before launching, so the result can be matched to this order and the kind
				// can decide on consuming.
				buyKind = kind;
				buyOrderId = orderId;
				startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
			}
		} catch (IllegalStateCheckException | RemoteException | IntentSender.SendIntentException e) {
			logPurchase(sku, e.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUY) {
			return;
		}
		// Not OK, no data, a response code other than 0 (a missing one reads as -1) or a signature
		// that does not verify against publicKey each end the flow with only a log entry.
		if (resultCode != RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", -1) != 0
				|| !verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			logPurchase(buyOrderId, "cancelled, failed or not verified");
			return;
		}
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
			String sku = purchase.getString("productId");
			// The developer payload must equal the order id asked for in buyItemInMainThread, so a
			// verified purchase made for another order is not delivered.
			if (!buyOrderId.equals(purchase.optString("developerPayload"))) {
				logPurchase(sku, "not this order");
				return;
			}
			// The consume result is only logged; buyItemFinished follows whatever it is.
			if (buyKind == 0) {
				logPurchase(sku, "consumed: " + service.consumePurchase(API_VERSION, getPackageName(),
						purchase.getString("purchaseToken")));
			}
			logPurchase(sku, "purchased");
			buyItemFinished(sku, buyOrderId, signature);
		} catch (JSONException | RemoteException e) {
			logPurchase(buyOrderId, e.toString());
		}
	}
	
	/**
	 * SHA1withRSA signature of the purchase data, checked against the public key
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// Any failure, such as a null or malformed key, data or signature, returns false
			// instead of throwing.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// connection is null when binding failed or initPurchase never ran; unbindService throws
		// for a connection that was never registered.
		if (connection != null) {
			unbindService(connection);
		}
	}
}
