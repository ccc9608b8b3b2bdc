/*
 * Runs BillingActivity against the game activity and an installed BillingServiceStandIn store.
 * Progress is read from two logs: what reached Unity, and the count of finished inventory queries.
 * Each test resets the BillingActivity singleton and the callback list, then starts the game
 * activity that receives buy-screen results. Init must run, and its first inventory query finish,
 * before purchases, consumption or requeries are checked.
 */
package com.renmemex.plugins.iab;

import static com.renmemex.plugins.PluginStart.idleUntil;
import static com.renmemex.plugins.PluginStart.installStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.renmemex.plugins.activity.CallbackHolder;
import com.renmemex.plugins.activity.PluginMainActivity;
import com.renmemex.plugins.iab.util.IabBroadcastReceiver;
import com.renmemex.plugins.iab.util.Purchase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
	/**
	 * This is the purchase the buy screen returns and the one consumed; its token-1 is what the
	 * consuming store below recognises.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.renmemex.seastarworld.slot.poker\","
			+ "\"productId\":\"gold\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"\","
			+ "\"purchaseToken\":\"token-1\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PluginMainActivity> game;

	@Before
	public void startGame() {
		BillingActivity._instance = null;
		CallbackHolder.Instance().callbacks.clear();
		// The buy screen is started from this activity, and its result is handed back through it.
		game = Robolectric.buildActivity(PluginMainActivity.class).setup();
	}

	private static List<String> unity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static long inventoryQueries() {
		// Counts finished inventory queries, used both to wait for asynchronous queries and to see
		// how many ran.
		return ShadowLog.getLogsForTag(BillingActivity.TAG).stream()
				.filter(log -> log.msg.equals("Query inventory finished.")).count();
	}

	private static BillingActivity init() throws InterruptedException {
		BillingActivity billing = BillingActivity.Instance();
		billing.Init();
		// Init queries the inventory in the background, so this waits for the first query to
		// finish.
		idleUntil(() -> inventoryQueries() == 1);
		return billing;
	}

	/** Requests a purchase and gives the store's buy screen the answer. */
	private void buy(int resultCode, Intent answer) {
		BillingActivity.Instance().RequestPurchase("gold");
		// The request must have started the store's buy screen for a result with RC_REQUEST; the
		// given answer is then returned as that result.
		ShadowActivity.IntentSenderRequest buyScreen = shadowOf(game.get()).getLastIntentSenderRequest();
		assertEquals(BillingActivity.RC_REQUEST, buyScreen.requestCode);
		game.get().onActivityResult(buyScreen.requestCode, resultCode, answer);
	}

	@Test
	public void initTellsUnityWhetherTheStoreAnswersAndQueriesTheInventory() throws Exception {
		BillingActivity.Instance().Init();
		BillingActivity.Instance().RequestPurchase("gold");
		// With no store installed, Init reports 0 and a purchase fails at once with 3.
		assertEquals(List.of("InAppBuy.OnAndroidInitComplete: 0", "InAppBuy.OnPurchaseFail: 3"), unity());

		// Resets the singleton so a second Init binds to the store installed next; the Unity log
		// keeps the earlier entries.
		BillingActivity._instance = null;
		installStore(app, new BillingServiceStandIn(app));
		init();
		assertEquals(List.of("InAppBuy.OnAndroidInitComplete: 0", "InAppBuy.OnPurchaseFail: 3", "InAppBuy.OnAndroidInitComplete: 1"), unity());
		assertEquals(1, inventoryQueries());
	}

	@Test
	public void buyScreenAnswersReachUnity() throws Exception {
		installStore(app, new BillingServiceStandIn(app));
		init();

		// In turn these give cancel, fail 4 and fail -1003. They are a cancelled screen, a screen
		// answering code 4, and an OK answer carrying purchase data and that signature.
		buy(Activity.RESULT_CANCELED, null);
		buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 4));
		buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));

		assertEquals(List.of("InAppBuy.OnAndroidInitComplete: 1", "InAppBuy.OnPurchaseCancel: ",
				"InAppBuy.OnPurchaseFail: 4", "InAppBuy.OnPurchaseFail: -1003"), unity());
	}

	@Test
	public void consumedPurchaseIsRewarded() throws Exception {
		// the store holds the test's purchase until it is consumed once
		installStore(app, new BillingServiceStandIn(app) {
			// The first consume of token-1 succeeds with 0; any later consume, or another token,
			// falls back to the base answer 8.
			private boolean mConsumed;

			@Override
			public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				if (mConsumed || !purchaseToken.equals("token-1")) {
					return super.consumePurchase(apiVersion, packageName, purchaseToken);
				}
				mConsumed = true;
				return 0;
			}
		});
		BillingActivity billing = init();
		Purchase purchase = new Purchase("inapp", PURCHASE, "sig");

		billing.mHelper.consumeAsync(purchase, billing.mConsumeFinishedListener);
		// The first Unity entry is the init result, so a second one is the reward.
		idleUntil(() -> unity().size() == 2);
		String reward = unity().get(1);
		// Only the start and end of the reward JSON are checked; the fields between them are left
		// open.
		assertTrue(reward, reward.startsWith("InAppBuy.RequestPurchaseReward: {\"mItemType\":\"inapp\",\"mOrderId\":\"GPA.1\","
				+ "\"mPackageName\":\"com.renmemex.seastarworld.slot.poker\",\"mSku\":\"gold\",\"mPurchaseTime\":1700000000000,"
				+ "\"mPurchaseState\":0,\"mDeveloperPayload\":\"\",\"mToken\":\"token-1\","));
		assertTrue(reward, reward.endsWith(",\"mOriginalJson\":\"" + PURCHASE.replace("\"", "\\\"") + "\",\"mSignature\":\"sig\"}"));

		// the store holds it no more, so consuming it again gives no reward
		billing.mHelper.consumeAsync(purchase, billing.mConsumeFinishedListener);
		// The store now answers 8, so the helper logs a consume error and Unity receives nothing
		// more.
		idleUntil(() -> ShadowLog.getLogsForTag(BillingActivity.TAG).stream().anyMatch(log -> log.msg.contains("Error while consuming")));
		assertEquals(2, unity().size());
	}

	@Test
	public void eraseRequeryOnBroadcastAndDestroy() throws Exception {
		installStore(app, new BillingServiceStandIn(app));
		BillingActivity billing = init();

		// A stored pending purchase must be gone after ErasePurchaseData, leaving loadData empty.
		game.get().getPreferences(billing.MODE_PRIVATE).edit().putString("Membership.PendingPurchase", "gold").commit();
		billing.ErasePurchaseData();
		assertEquals("", billing.loadData());

		// The receiver's broadcast triggers a second inventory query.
		app.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
		idleUntil(() -> inventoryQueries() == 2);
		assertEquals(2, inventoryQueries());

		// Destroying the game activity drops the helper, unregisters the receiver and unbinds the
		// store connection once.
		game.pause().stop().destroy();
		assertNull(billing.mHelper);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(IabBroadcastReceiver.ACTION)).isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
