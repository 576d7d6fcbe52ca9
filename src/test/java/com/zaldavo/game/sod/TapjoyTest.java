/*
 * Checks the game's Tapjoy handling against the stub TapjoyConnect, reading what reached the
 * native side from the "sod" log entries that ShadowSod writes for each native call.
 */
package com.zaldavo.game.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapjoyTest {
	private sod game;
	private TapjoyConnect tapjoy;

	@Before
	public void setUp() {
		game = SodTest.launch();
		tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		SodTest.logged("sod");
		// Drops the launch's log entries so each test sees only the messages its own calls cause.
		ShadowLog.clear();
	}

	@Test
	public void offerWallWaitsThenReportsWhatWasEarned() {
		tapjoy.creditTapPoints(50);
		game.tjOfferWall("u1");
		// tjOfferWall logs nothing by itself; both messages show up only in what SodTest.logged
		// returns.
		assertFalse(ShadowLog.getLogsForTag("sod").stream().anyMatch(item -> item.msg.equals("tjWait")));
		assertEquals(List.of("tjWait", "tjNotify 50 u1"), SodTest.logged("sod"));

		ShadowLog.clear();
		// The first report marked all 50 points as reported, so a second visit gets only tjWait.
		game.tjOfferWall("u1");
		assertEquals(List.of("tjWait"), SodTest.logged("sod"));
	}

	@Test
	public void tjspdSpendsOnlyWhatTheBalanceHolds() {
		tapjoy.creditTapPoints(50);
		game.tjspd(30);
		assertEquals(20, balance());
		// 100 is more than the 20 left, so the stub refuses the spend and the balance stays at 20.
		game.tjspd(100);
		assertEquals(20, balance());
	}

	private int balance() {
		final int[] total = { -1 };
		tapjoy.getTapPoints(new TapjoyNotifier() {
			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
				total[0] = pointTotal;
			}

			@Override
			public void getUpdatePointsFailed(String error) {
			}
		});
		return total[0];
	}
}
