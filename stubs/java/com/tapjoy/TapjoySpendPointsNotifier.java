package com.tapjoy;

/** Stand-in for the Tapjoy SDK's notifier of a spend. */
public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
