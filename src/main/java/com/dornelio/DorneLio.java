package com.dornelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.dornelio.command.Command;
import com.dornelio.dialog.InterstitialAd;
import com.dornelio.model.PayAdvertiser;
import com.dornelio.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry: registration, interstitial and "more games" catalog
 */
public class DorneLio {
	/**
	 * Manifest meta-data naming the ad server
	 */
	private static final String SERVER_SETTING = "com.dornelio.SERVER";
	
	private static Context context;
	private static String serverUrl;
	private static int interval = InterstitialAd.DEFAULT_SHOW_INTERVAL;
	private static CallbackInterface callBack;
	
	/**
	 * Register the app and fetch the first ad list
	 * @param context
	 */
	public static void register(Context context) {
		DorneLio.context = context.getApplicationContext();
		try {
			serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(SERVER_SETTING);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (Util.isNetworkReady(context)) {
			Command.getInterstitialAd(InterstitialAd.getPayAdvertisers(), InterstitialAd.getHandler());
		}
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static String getServerUrl() {
		return serverUrl;
	}
	
	/**
	 * Set the interval between interstitials (second)
	 */
	public static void setInterval(int seconds) {
		interval = seconds;
		InterstitialAd.setShowInterval(seconds);
	}
	
	public static void setCallBack(CallbackInterface callBackInterface) {
		callBack = callBackInterface;
	}
	
	public static CallbackInterface getCallBack() {
		return callBack;
	}
	
	/**
	 * Show an interstitial when one is ready and the interval has passed
	 * @param purchased the player has purchased: ads come less often
	 */
	public static void showInterstitial(Activity activity, boolean purchased) {
		setPurchased(purchased);
		InterstitialAd.showAd(activity);
	}
	
	/**
	 * Show the "more games" catalog
	 * @param purchased the player has purchased: ads come less often
	 */
	public static void showCatalog(final Activity activity, boolean purchased) {
		setPurchased(purchased);
		
		final List<PayAdvertiser> payAdvertisers = new ArrayList<PayAdvertiser>(InterstitialAd.getPayAdvertisers());
		AlertDialog.Builder catalog = new AlertDialog.Builder(activity);
		if (!Util.isNetworkReady(activity)) {
			catalog.setMessage(R.string.no_connection);
		} else if (payAdvertisers.isEmpty()) {
			catalog.setMessage(R.string.no_ads);
			Command.getInterstitialAd(InterstitialAd.getPayAdvertisers(), InterstitialAd.getHandler());
		} else {
			String[] appNames = new String[payAdvertisers.size()];
			for (int i = 0; i < appNames.length; i++) {
				appNames[i] = payAdvertisers.get(i).getAppName();
			}
			catalog.setItems(appNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PayAdvertiser payAdvertiser = payAdvertisers.get(which);
					Util.clickAdvEvent(activity, payAdvertiser.getAppUrl(), payAdvertiser.getPackageName(),
							new ArrayList<String>(), new ArrayList<String>(), Command.AdType.CATALOG);
				}
			});
		}
		catalog.show();
	}
	
	private static void setPurchased(boolean purchased) {
		InterstitialAd.setShowInterval(purchased ? InterstitialAd.PURCHASED_SHOW_INTERVAL : interval);
	}
}
