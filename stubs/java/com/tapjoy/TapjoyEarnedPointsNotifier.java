package com.tapjoy;

/** Stand-in for the Tapjoy SDK's notifier of points earned since the last report. */
public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
