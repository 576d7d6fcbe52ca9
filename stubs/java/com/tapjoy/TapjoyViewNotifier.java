package com.tapjoy;

/** Stand-in for the Tapjoy SDK's notifier of the offer wall's view. */
public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);

	void viewDidOpen(int viewType);

	void viewWillClose(int viewType);

	void viewDidClose(int viewType);
}
