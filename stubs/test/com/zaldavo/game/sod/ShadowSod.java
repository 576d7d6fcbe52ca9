package com.zaldavo.game.sod;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's native library "sod" (its C++ side, not here): each native call is
 * recorded with its arguments (android.util.Log, tag "sod"), so a run sees what reached the game.
 */
@Implements(sod.class)
public class ShadowSod extends ShadowActivity {
	@Implementation
	protected void envInit() {
		Log.i("sod", "envInit");
	}

	@Implementation
	protected void hasRated() {
		Log.i("sod", "hasRated");
	}

	@Implementation
	protected void gpNotify(String itemid, String demand, String orderid) {
		Log.i("sod", "gpNotify " + itemid + " " + demand + " " + orderid);
	}

	@Implementation
	protected void tjNotify(int amount, String userid) {
		Log.i("sod", "tjNotify " + amount + " " + userid);
	}

	@Implementation
	protected void tjWait() {
		Log.i("sod", "tjWait");
	}

	/** Placeholder Tapjoy ids: the real ones live in the game's native code. */
	@Implementation
	protected String getTJaid() {
		Log.i("sod", "getTJaid");
		return "tapjoy-app-id";
	}

	@Implementation
	protected String getTJask() {
		Log.i("sod", "getTJask");
		return "tapjoy-secret-key";
	}
}
