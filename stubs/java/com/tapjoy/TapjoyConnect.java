package com.tapjoy;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Tapjoy SDK, which no registry serves: it keeps the user's point balance here.
 * Points are earned on the offer wall by a person; here only a test's own call credits them.
 */
public class TapjoyConnect {
	private static final String CURRENCY_NAME = "points";
	private static final int OFFER_WALL = 0;
	private static TapjoyConnect instance;
	private int points;
	private int reportedPoints;
	private TapjoyEarnedPointsNotifier earnedPointsNotifier;
	private TapjoyViewNotifier viewNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Map<String, String> flags) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	/** The offer wall opens and, its offers done, closes. */
	public void showOffers() {
		if (viewNotifier != null) {
			viewNotifier.viewWillOpen(OFFER_WALL);
			viewNotifier.viewDidOpen(OFFER_WALL);
			viewNotifier.viewWillClose(OFFER_WALL);
			viewNotifier.viewDidClose(OFFER_WALL);
		}
	}

	/** What a person's finished offer earns. */
	public void creditTapPoints(int amount) {
		points += amount;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		if (points > reportedPoints && earnedPointsNotifier != null) {
			earnedPointsNotifier.earnedTapPoints(points - reportedPoints);
		}
		reportedPoints = points;
		notifier.getUpdatePoints(CURRENCY_NAME, points);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > points) {
			notifier.getSpendPointsResponseFailed("Balance too low to spend " + amount + " " + CURRENCY_NAME);
			return;
		}
		points -= amount;
		reportedPoints -= amount;
		notifier.getSpendPointsResponse(CURRENCY_NAME, points);
	}
}
