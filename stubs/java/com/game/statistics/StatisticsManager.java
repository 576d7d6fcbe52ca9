package com.game.statistics;

import android.util.Log;

/** Stand-in for the statistics SDK: each event is recorded with the app info (android.util.Log, tag "statistics"). */
public class StatisticsManager {
	private static final StatisticsManager INSTANCE = new StatisticsManager();

	public static StatisticsManager getInstance() {
		return INSTANCE;
	}

	public void onStart(String key, String channel, int level) {
		Log.i("statistics", AppInfoHelper.appInfo + " start key=" + key + " channel=" + channel + " level=" + level);
	}

	public void onPaid(String orderId, int count, int money, String key, String channel, int level) {
		Log.i("statistics", AppInfoHelper.appInfo + " paid order=" + orderId + " count=" + count + " money=" + money
				+ " key=" + key + " channel=" + channel + " level=" + level);
	}
}
