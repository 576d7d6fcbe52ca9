package com.dornelio.command;

import android.os.Handler;

import com.dornelio.DorneLio;
import com.dornelio.model.Icon;
import com.dornelio.model.PayAdvertiser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the ad server, each sent in the background
 */
public class Command {
	public enum AdType {
		INTERSTITIAL, CATALOG
	}
	
	/**
	 * Fetch the ad list; on the handler's thread the list gets the new ads, then message 1 is sent
	 */
	public static void getInterstitialAd(final List<PayAdvertiser> payAdvertisers, final Handler handler) {
		final String url = DorneLio.getServerUrl() + "ads";
		new Thread() {
			public void run() {
				try {
					JSONArray ads = new JSONArray(get(url));
					final List<PayAdvertiser> fetched = new ArrayList<PayAdvertiser>();
					for (int i = 0; i < ads.length(); i++) {
						JSONObject ad = ads.getJSONObject(i);
						fetched.add(new PayAdvertiser(ad.getString("appName"), ad.getString("packageName"),
								ad.getString("appUrl"), icon(ad, "hImage"), icon(ad, "vImage")));
					}
					handler.post(new Runnable() {
						public void run() {
							payAdvertisers.clear();
							payAdvertisers.addAll(fetched);
							handler.sendEmptyMessage(1);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Report ads shown, from the packages in fromPackages to those in toPackages
	 */
	public static void shownAd(List<String> fromPackages, List<String> toPackages, AdType type)
			throws UnsupportedEncodingException, JSONException {
		report("shown", fromPackages, toPackages, type);
	}
	
	/**
	 * Report ads clicked, from the packages in fromPackages to those in toPackages
	 */
	public static void clickAd(List<String> fromPackages, List<String> toPackages, AdType type)
			throws UnsupportedEncodingException, JSONException {
		report("click", fromPackages, toPackages, type);
	}
	
	/**
	 * The report is built at once, as the caller clears the lists after, and sent in the background
	 */
	private static void report(String event, List<String> fromPackages, List<String> toPackages, AdType type)
			throws UnsupportedEncodingException, JSONException {
		JSONObject data = new JSONObject();
		data.put("from", new JSONArray(fromPackages));
		data.put("to", new JSONArray(toPackages));
		data.put("type", type.name());
		final String url = DorneLio.getServerUrl() + event + "?data=" + URLEncoder.encode(data.toString(), "UTF-8");
		new Thread() {
			public void run() {
				try {
					get(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private static Icon icon(JSONObject ad, String name) throws JSONException {
		return ad.isNull(name) ? null : new Icon(ad.getString(name));
	}
	
	private static String get(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0;) {
				body.write(buffer, 0, read);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
