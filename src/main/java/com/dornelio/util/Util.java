/*
 * Helpers shared by the interstitial and the catalog: picking the first advertiser whose app is
 * absent, checking connectivity before a fetch, and turning a click into a click report plus an
 * intent that opens the app's URL. The installed check goes through the context that
 * DorneLio.register stores, so register must have run first.
 */
package com.dornelio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.dornelio.DorneLio;
import com.dornelio.R;
import com.dornelio.command.Command;
import com.dornelio.model.PayAdvertiser;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;

public class Util {
	/**
	 * The first advertiser whose app is not installed, or null
	 */
	public static PayAdvertiser getToBeShownPayAdvertiser(List<PayAdvertiser> payAdvertisers) {
		// Goes in list order, so an earlier entry wins; an empty list, or one where every app is
		// installed, gives null.
		for (PayAdvertiser payAdvertiser : payAdvertisers) {
			if (!isTargetAppInstalled(payAdvertiser.getPackageName())) {
				return payAdvertiser;
			}
		}
		return null;
	}
	
	public static boolean isNetworkReady(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	public static boolean isTargetAppInstalled(String packageName) {
		try {
			// An absent package makes getPackageInfo throw NameNotFoundException, and that
			// exception is how absence is detected.
			DorneLio.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Report the click from this app to packageName and open the app's URL
	 */
	public static void clickAdvEvent(Context context, String appUrl, String packageName,
			List<String> fromPackages, List<String> toPackages, Command.AdType type) {
		// The report is built from these lists before they are cleared, so clearing them after the
		// call does not empty the data being sent.
		fromPackages.add(context.getPackageName());
		toPackages.add(packageName);
		try {
			Command.clickAd(fromPackages, toPackages, type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fromPackages.clear();
		toPackages.clear();
		
		try {
			// NEW_TASK lets a context that is not an activity start this; if no app can view the
			// URL, a short toast replaces the crash.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_android_market, Toast.LENGTH_SHORT).show();
		}
	}
}
