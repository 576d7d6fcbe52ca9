/*
 * Robolectric tests of the game activity as its manifest starts it, plus two helpers the other
 * test classes share: launch builds the activity from the launcher intent, and logged idles the
 * main looper and returns the log messages for a tag. The game's calls toward its native side, and
 * its statistics, are read back in order through those tags. Each test first sets a fixed Android
 * ID, which the statistics and device strings include.
 */
package com.zaldavo.game.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dornelio.DorneLio;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SodTest {
	private Application application;
	private sod game;

	/** The game as its host starts it: the launcher intent of the manifest. */
	static sod launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup takes the activity through creation to a resumed, visible state, so everything the
		// game does on start has run.
		return Robolectric.buildActivity(sod.class, launcher).setup().get();
	}

	/** What reached the game's native side, or the statistics, in order. */
	static List<String> logged(String tag) {
		// Idling first lets messages posted to the main looper be logged before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// A fixed id makes the key= field and the start of chkDevice's result predictable.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		game = launch();
	}

	@Test
	public void startsFromTheManifest() {
		assertTrue(application instanceof app);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// DorneLio.register keeps the application context, which is why the application itself is
		// expected here.
		assertSame(application, DorneLio.getContext());
		assertNotNull(TapjoyConnect.getTapjoyConnectInstance());
		// Exactly these three calls, in this order, reach the log after launch.
		assertEquals(List.of("envInit", "getTJaid", "getTJask"), logged("sod"));
	}

	@Test
	public void statisticsGetTheDeviceAndLevel() {
		game.beginStatistics(3);
		game.paidStatistics("order-1", 99, 4);
		// Each line joins package, version, event and key=value fields; the channel is empty here,
		// so channel= ends with nothing.
		assertEquals(List.of("com.zaldavo.game.sod 1.0 start key=android-1 channel= level=3",
				"com.zaldavo.game.sod 1.0 paid order=order-1 count=1 money=99 key=android-1 channel= level=4"),
				logged("statistics"));
	}

	@Test
	public void chkDeviceJoinsIdsAndBuild() {
		// The device id is granted and set here so that it shows up in the result.
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
		// A plain concatenation with no separators: the Android ID, the device id, then six Build
		// fields.
		assertEquals("android-1imei-1" + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.MANUFACTURER
				+ Build.MODEL, game.chkDevice());
	}

	private AlertDialog rateDialog() {
		// The reset makes a null result mean that no new dialog was built.
		ShadowAlertDialog.reset();
		game.rateGame();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rateNowRecordsTellsAndOpensTheMarket() {
		AlertDialog dialog = rateDialog();
		assertEquals(game.getString(R.string.rateTitle), shadowOf(dialog).getTitle());
		assertEquals(game.getString(R.string.rateMessage), shadowOf(dialog).getMessage());
		assertEquals(game.getString(R.string.rateLater), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(game.getString(R.string.rateNever), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// The negative button is the one that rates now; the positive one is Later and the neutral
		// one is Never.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(logged("sod").contains("hasRated"));
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zaldavo.game.sod", market.getDataString());
		// After rating, asking again builds no dialog.
		assertNull(rateDialog());
	}

	@Test
	public void laterAsksAgainAndNeverDoesNot() {
		rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Later logs one hasRated and still lets the dialog come back; Never logs another, opens
		// nothing and stops the dialog for good.
		assertEquals(1, Collections.frequency(logged("sod"), "hasRated"));
		rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(2, Collections.frequency(logged("sod"), "hasRated"));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertNull(rateDialog());
	}
}
