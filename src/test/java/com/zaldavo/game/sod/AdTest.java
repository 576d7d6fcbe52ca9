/*
 * Robolectric tests of the ad flow as the game drives it. A local ad server, started for each
 * test, serves the ad list and records every shown and click report; the game is launched from its
 * manifest, and helpers poll the main looper until the fetched ads or a shown dialog appear. The
 * tests check which advertiser an interstitial picks, which frame shows for the images downloaded,
 * the close callback, offline behaviour and the catalog. The ad list is static state, so each test
 * waits for the list it serves to replace whatever an earlier test left.
 */
package com.zaldavo.game.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dornelio.AdServer;
import com.dornelio.CallbackInterface;
import com.dornelio.DorneLio;
import com.dornelio.dialog.InterstitialAd;
import com.dornelio.model.Icon;
import com.dornelio.model.PayAdvertiser;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * Report body expected on the server, filled with the target package and the AdType name, in
	 * the form Command.report sends.
	 */
	private static final String REPORT = "{\"from\":[\"com.zaldavo.game.sod\"],\"to\":[\"%s\"],\"type\":\"%s\"}";
	private Application application;
	private AdServer server;
	private sod game;

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		server = new AdServer(application);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits, running the main looper, until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 5 seconds, idling the main looper each round so work posted
		// from background threads, such as the list swap in getInterstitialAd, gets run.
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Launches the game and waits for its first ad list, from the server, to be in place. */
	private void launchWithAds(final String... packageNames) throws Exception {
		game = SodTest.launch();
		DorneLio.setInterval(1);
		// The package lists are compared in order, so calling this with no arguments waits for an
		// empty list.
		until(() -> InterstitialAd.getPayAdvertisers().stream().map(PayAdvertiser::getPackageName)
				.collect(Collectors.toList()).equals(List.of(packageNames)));
	}

	private InterstitialAd showInterstitial() throws Exception {
		until(() -> {
			// meIntstl is called again each round, since the ad may not be ready on the first
			// call.
			game.meIntstl(0);
			return ShadowDialog.getLatestDialog() instanceof InterstitialAd && ShadowDialog.getLatestDialog().isShowing();
		});
		return (InterstitialAd) ShadowDialog.getLatestDialog();
	}

	@Test
	public void meIntstlShowsTheNotInstalledAdForTheScreenAndReportsShownAndClick() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		// The installed app comes first in the served list, so the interstitial is expected to
		// skip it and show com.example.one.
		shadowOf(application.getPackageManager()).installPackage(installed);
		server.serve("Installed", "com.example.installed", "https://example.com/installed", true, true);
		server.serve("Game One", "com.example.one", "https://example.com/one", true, true);
		launchWithAds("com.example.installed", "com.example.one");
		InterstitialAd ad = showInterstitial();

		assertEquals(View.VISIBLE, ad.findViewById(R.id.interstitialFullScreen).getVisibility());
		ImageView image = ad.findViewById(R.id.interstitialFullScreenImageView);
		// The test server's images differ in height: 40 here in the full-screen frame and 20 for
		// the horizontal image in the default frame, so the height tells which image was rendered.
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		// Reports go out on a background thread, so the test waits for them instead of checking at
		// once.
		until(() -> server.requests.contains("shown " + String.format(REPORT, "com.example.one", "INTERSTITIAL")));

		image.performClick();
		assertTrue(ad.isShowing());
		// The first click leaves the ad showing; after just over a second the same click closes it
		// and opens the URL, so this wait must stay above one second.
		Thread.sleep(1100);
		image.performClick();
		assertFalse(ad.isShowing());
		assertEquals("https://example.com/one", shadowOf(game).getNextStartedActivity().getDataString());
		until(() -> server.requests.contains("click " + String.format(REPORT, "com.example.one", "INTERSTITIAL")));
	}

	@Test
	public void anImageNotDownloadedGivesWayAndNoAdLeftIsRecycledSafely() throws Exception {
		server.serve("Game Six", "com.example.six", "https://example.com/six", true, true);
		launchWithAds("com.example.six");
		PayAdvertiser six = InterstitialAd.getPayAdvertisers().get(0);
		// Both downloads must finish before the vertical one is recycled, leaving only the
		// horizontal bitmap.
		until(() -> six.getAppHImage().isIconDownload() && six.getAppVImage().isIconDownload());
		Icon.recycleIcon(six.getAppVImage());
		InterstitialAd ad = showInterstitial();
		// Portrait, but only the horizontal image is downloaded: it shows in the default frame.
		assertEquals(View.VISIBLE, ad.findViewById(R.id.interstitialDefault).getVisibility());
		ImageView image = ad.findViewById(R.id.interstitialDefaultImageView);
		assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		// The fetch that the shown ad starts finds the app installed, so no advertiser is left.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.six";
		shadowOf(application.getPackageManager()).installPackage(installed);
		// An identity check notices the replaced list whatever it holds.
		until(() -> InterstitialAd.getPayAdvertisers().get(0) != six);
		ad.dismiss();
		// Dismissing with the list replaced and an icon recycled must not throw; idling half a
		// second of looper time runs any work posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void closeButtonTellsTheCallbackAndBackDoesNot() throws Exception {
		// A one-element array, so the anonymous callback can change the count.
		final int[] closed = { 0 };
		DorneLio.setCallBack(new CallbackInterface() {
			@Override
			public void InterstitialCloseButtonPressed() {
				closed[0]++;
			}
		});
		server.serve("Game Two", "com.example.two", "https://example.com/two", true, false);
		launchWithAds("com.example.two");
		InterstitialAd ad = showInterstitial();
		// Portrait with only a horizontal image: the default frame, with its own close button.
		assertEquals(View.VISIBLE, ad.findViewById(R.id.interstitialDefault).getVisibility());
		ad.findViewById(R.id.defaultCloseButton).performClick();
		assertFalse(ad.isShowing());
		assertEquals(1, closed[0]);

		ad = showInterstitial();
		// The back key closes the ad too, but the count staying at 1 shows it does not reach the
		// callback.
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ad.isShowing());
		assertEquals(1, closed[0]);
		// The callback is static, so it is cleared to keep it out of later tests.
		DorneLio.setCallBack(null);
	}

	@Test
	public void offlineNothingIsFetchedNorShown() throws Exception {
		server.serve("Game Three", "com.example.three", "https://example.com/three", true, true);
		// A null active network makes Util.isNetworkReady false in both register and showCatalog.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Thread.sleep(300); // requests that earlier tests left in flight land first
		server.requests.clear();
		game = SodTest.launch();
		game.meIntstl(0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// No request at all: neither the launch nor meIntstl fetched anything.
		assertTrue(server.requests.isEmpty());
		assertEquals(null, ShadowDialog.getLatestDialog());

		game.meMore(0);
		assertEquals(game.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void meMoreListsTheAdsAndAPickOpensIt() throws Exception {
		server.serve("Game Four", "com.example.four", "https://example.com/four", true, true);
		server.serve("Game Five", "com.example.five", "https://example.com/five", false, true);
		launchWithAds("com.example.four", "com.example.five");
		game.meMore(0);
		AlertDialog catalog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("Game Four", "Game Five"), List.of(shadowOf(catalog).getItems()));
		// Picking index 1 opens Game Five's URL and sends a click report of type CATALOG.
		shadowOf(catalog).clickOnItem(1);
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/five", opened.getDataString());
		until(() -> server.requests.contains("click " + String.format(REPORT, "com.example.five", "CATALOG")));
	}

	@Test
	public void meMoreWithNoAdsSaysSo() throws Exception {
		// With nothing served, this waits for an empty list; the catalog then shows no_ads.
		launchWithAds();
		game.meMore(0);
		assertEquals(game.getString(R.string.no_ads), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
