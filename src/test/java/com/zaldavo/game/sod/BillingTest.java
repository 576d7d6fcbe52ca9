/*
 * Robolectric tests of the game's purchase flow through PurchaseOfflineActivity. A fake billing
 * service stands in for the store, and each test makes a fresh RSA key pair whose public half goes
 * to gpInit. The store signs a purchase with a chosen private key and payload, then returns the
 * result to the game. The tests read the game's log tag to see whether a gpNotify call, and so a
 * purchase, reached the game.
 */
package com.zaldavo.game.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private KeyPair keys;
	private StoreBillingService store;
	private sod game;

	@Before
	public void setUp() throws Exception {
		// The public key's encoding, in base64, is the X.509 form that verifyPurchase decodes.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		store = new StoreBillingService(RuntimeEnvironment.getApplication());
		store.sell("coins", "$0.99");
		game = SodTest.launch();
	}

	private void gpInit() {
		game.gpInit(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		SodTest.logged("sod");
	}

	private void bindStore() {
		// The fake is registered for the exact intent initPurchase binds with, package included,
		// so bindService succeeds.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "StoreBillingService"), store);
		gpInit();
	}

	private boolean gameGotPurchase() {
		return SodTest.logged("sod").stream().anyMatch(call -> call.startsWith("gpNotify"));
	}

	@Test
	public void withoutBillingServiceSaysNotSupportedAndLearnMoreOpensHelp() {
		// Without bindStore nothing answers the bind intent, so the not-supported dialog is
		// expected.
		gpInit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
		assertEquals(game.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.getString(R.string.help_url), shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void paidConsumableReachesTheGameAndIsConsumed() throws Exception {
		bindStore();
		game.gpRequest(0, "coins", "order-1");
		assertNotNull(shadowOf(game).peekNextStartedActivityForResult());
		// The matching private key signs the purchase, and the entry that follows carries order-1,
		// so the payload matches this order.
		store.pay(keys.getPrivate(), null);
		store.finishPurchase(game);
		assertTrue(SodTest.logged("sod").stream().anyMatch(call -> call.matches("gpNotify coins order-1 \\S+")));
		// A kind of 0 makes the game consume the purchase, so the store no longer owns coins.
		assertFalse(store.owns("coins"));
	}

	@Test
	public void unpaidForgedOrForeignPurchasesReachNothing() throws Exception {
		store.sell("gems", "$1.99");
		store.sell("stars", "$2.99");
		bindStore();
		game.gpRequest(0, "coins", "order-1");
		// Finishing without paying: the result must fail the checks in onActivityResult.
		store.finishPurchase(game);

		game.gpRequest(0, "gems", "order-2");
		// A stranger's key signs this one, so verifyPurchase returns false.
		store.pay(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), null);
		store.finishPurchase(game);

		game.gpRequest(0, "stars", "order-3");
		// The right key, but the payload order-0 differs from order-3, so the payload check
		// rejects it.
		store.pay(keys.getPrivate(), "order-0");
		store.finishPurchase(game);
		assertFalse(gameGotPurchase());
	}

	@Test
	public void gpRequestBeforeGpInitBuysNothing() {
		// No service is bound, so the buy is only logged and no activity is launched.
		game.gpRequest(0, "coins", "order-1");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertFalse(gameGotPurchase());
	}
}
