package com.dornelio;

/**
 * Told when the player closes an interstitial with its close button
 */
public interface CallbackInterface {
	void InterstitialCloseButtonPressed();
}
