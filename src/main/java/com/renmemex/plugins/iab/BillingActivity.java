/*
 * Bridges in-app billing through IabHelper to Unity scripts via UnitySendMessage. Instance returns
 * a lazily created shared object that registers for activity events on construction. Init starts
 * asynchronous setup, reports the outcome to the InAppBuy object, then listens for purchase-update
 * broadcasts and queries the inventory; owned items are handed to consumeAsync, and each
 * successful consumption is sent to Unity as RequestPurchaseReward JSON. RequestPurchase launches
 * the flow whose result reaches onActivityResult through the main activity and then the purchase
 * listener, which consumes on success. onDestroy sets mHelper to null, which the listeners check
 * before acting.
 */
package com.renmemex.plugins.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.renmemex.plugins.activity.ActivityCallback;
import com.renmemex.plugins.activity.CallbackHolder;
import com.renmemex.plugins.iab.util.IabBroadcastReceiver;
import com.renmemex.plugins.iab.util.IabHelper;
import com.renmemex.plugins.iab.util.IabResult;
import com.renmemex.plugins.iab.util.Inventory;
import com.renmemex.plugins.iab.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class BillingActivity implements ActivityCallback, IabBroadcastReceiver.IabBroadcastListener { 

	static final String TAG = "RenmeMex";
	static String strURLSchemeHost = "";
	static String strURLSchemeQuery = "";
	/**
	 * Any constructor call registers that object with CallbackHolder, so billing code only
	 * receives activity events after Instance or the constructor has run.
	 */
	static BillingActivity _instance = null;

	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Null before Init and after onDestroy; the listeners and RequestPurchase test it before use.
	 */
	IabHelper mHelper;

	public static BillingActivity Instance() {
		if(_instance == null)
			_instance = new BillingActivity();
		return _instance;
	}
	
	public BillingActivity() {
		CallbackHolder.Instance().registerActivityCallback(this);
		Log("BillingActivity created");
	}
	
	public int MODE_PRIVATE = 3447;
	
	/**
	 * Set as soon as setup is started, before the setup listener reports, so a later Init returns
	 * early whatever the setup result.
	 */
	public boolean isInit=false;

	public void Init() {
		Log("Try to init");
		if(isInit)
		{
			Log("Already Init Done");
			return;
		}
		final Activity activity = UnityPlayer.currentActivity;

		// With no current Unity activity nothing is created and isInit stays false, so Init can be
		// called again later.
		if (activity != null) {
			String base64EncodedPublicKey = "";
			
			// Create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(activity, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			Log("Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
					Log("mHelper.startSetup : onIabSetupFinished:"+(result.isSuccess() ? "1" : "0"));
					// Unity receives "1" or "0" before the failure check, so the InAppBuy object
					// hears about both outcomes.
					UnityPlayer.UnitySendMessage("InAppBuy", "OnAndroidInitComplete", (result.isSuccess() ? "1" : "0") );
					if (!result.isSuccess()) {
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) return;

					// Dynamically register for broadcast messages about updated purchases.
					mBroadcastReceiver = new IabBroadcastReceiver(BillingActivity.this);
					if(UnityPlayer.currentActivity != null)
					{
						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						// PURCHASES_UPDATED broadcasts reach receivedBroadcast, which queries the
						// inventory again.
						UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					try {
						// The result arrives in mGotInventoryListener; if the helper is busy with
						// another asynchronous operation, the query is skipped and only logged.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						complain("Error querying inventory. Another async operation in progress.");
					}
				}
			});
			isInit = true;
			Log("Init done");
		}
	}

	public void SetItemIDs(String IDs)
	{
	}

	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			Log("onQueryInventoryFinished 1");

			// Is it a failure?
			if (result.isFailure()) {
				Log("onQueryInventoryFinished 2");
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Consume every owned item that passes payload verification
			for(String skuId:inventory.getAllOwnedSkus()) {
				Log("get Owned Skus ("+skuId+")");
				Purchase purchase=inventory.getPurchase(skuId);
				if (purchase != null && verifyDeveloperPayload(purchase)) {
						if (mHelper != null) {
							Log("consumeAsync ----------:" + skuId);
							// Each SKU has its own try, so a busy helper only skips that SKU and
							// the loop goes on; each consumption result arrives in
							// mConsumeFinishedListener.
							try {
								mHelper.consumeAsync(inventory.getPurchase(skuId), mConsumeFinishedListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								complain("Error consuming sku:" + skuId + ". Another async operation in progress.");
							}
						}
				}
			}

			updateUi();
			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			Log("====== onQueryInventoryFinished");
		}
	};

	// Called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Picks the outcome by response code: cancel goes to OnPurchaseCancel, OK to
			// verification and consumption, and every other code, 4 included, to OnPurchaseFail
			// with the code as a decimal string such as "4".
			switch(result.getResponse()){
				case IabHelper.IABHELPER_USER_CANCELLED:
						OnPurchaseCancel();
						complain("Error purchasing: " + result);
						setWaitScreen(false);
						break;
				case IabHelper.BILLING_RESPONSE_RESULT_OK:

					if (!verifyDeveloperPayload(purchase)) {
						complain("Error purchasing. Authenticity verification failed.");
						setWaitScreen(false);
						return;
					}

					Log.d(TAG, "Purchase successful.");
					Log.d(TAG, "Purchase is " + purchase.getSku() + ". Starting consumption.");
					Log("Purchase is " + purchase.getSku() + ". Starting consumption.");
					if (mHelper != null) {
						try {
							// Unity learns of the reward only when this consumption finishes in
							// mConsumeFinishedListener; the purchase result itself is not sent
							// from here.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							complain("Error consuming item. Another async operation in progress.");
						}
					}
					break;
				case 4: // item unavailable
						Log.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
						OnPurchaseFail(String.valueOf(result.getResponse()));
						complain("Error purchasing: " + result);
						setWaitScreen(false);
						break;
				default:
					OnPurchaseFail(String.valueOf(result.getResponse()));
					complain("Error purchasing: " + result);
					setWaitScreen(false);
					break;
			}

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Once onDestroy has cleared mHelper, a late consumption result is ignored entirely,
			// even a successful one.
			if(mHelper != null)
			{
				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Provisioning.");
					// Only a successful consumption reaches Unity, as JSON through
					// OnComsumePurchase.
					OnComsumePurchase(purchase);
				} else {
					complain("Error while consuming: " + result);
				}
				updateUi();
				setWaitScreen(false);
				Log.d(TAG, "End consumption flow.");
			}
		}
	};

	/** Verifies the developer payload of a purchase. 
	 * 항상 true를 반환한다.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+",");

		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
	}
	
	public void onNewIntent(Intent intent) {
	}
	
	public void onPause() {
	}
	
	public void onResume() {
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	/** 
	 * Destroys the helper.
	 */
	
	public void onDestroy() {
		// A receiver exists only if setup succeeded, since Init creates it after the success
		// check.
		if (mBroadcastReceiver != null) {
			if(UnityPlayer.currentActivity != null)
				UnityPlayer.currentActivity.unregisterReceiver(mBroadcastReceiver);
		}

		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			// disposeWhenFinished lets a running asynchronous operation end before the helper is
			// released; mHelper is cleared regardless, so the listeners stop acting.
			mHelper.disposeWhenFinished();
		}
		mHelper = null;
	}

	public void updateUi() { 
	}
	
	// Enables or disables the "please wait" screen.
	void setWaitScreen(boolean set) {
	}
	
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}
	
	public static void Log(String msg) {
		// Every line is tagged RenmeMex and prefixed, so filtering logcat on the tag shows these
		// together with the direct Log.d calls.
		Log.d(TAG, "BillingActivity Log: " + msg);
	}
	
	void alert(String message) {
		// Uses UnityPlayer.currentActivity as the dialog's context; the OK button has no listener
		// and just dismisses.
		AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void saveData(String str) {
		final Activity activity = UnityPlayer.currentActivity;

		if (activity != null) {
			// getPreferences gives a preference file private to this activity class; commit writes
			// synchronously before returning.
			SharedPreferences.Editor spe = activity.getPreferences(MODE_PRIVATE).edit();
			spe.putString("Membership.PendingPurchase", str);
			spe.commit();
			Log.d(TAG, "Saved data: " + str);
		}
	}
	
	String loadData() {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null)
			return "";
		// Returns the empty default both when nothing was saved and after ErasePurchaseData, so
		// those two states read the same.
		String value = activity.getPreferences(MODE_PRIVATE).getString("Membership.PendingPurchase", "");
		Log.d(TAG, "Loaded data: " + value);
		return value;
	}
	
	public void RequestPurchase(String sku) {
		final Activity activity = UnityPlayer.currentActivity;
				
		if (activity != null) {
			Log("RequestPurchase");
			Log.d(TAG, "Purchase Request(From Unity) : SKU is"+sku);
			// The wait screen goes up before the flow starts and comes down in the purchase or
			// consume listener, or here if the helper is busy.
			setWaitScreen(true);
			// The flow starts inside runOnUiThread on the current activity; the Runnable captures
			// sku, and RC_REQUEST tags the result so handleActivityResult can recognise it.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mHelper != null)
							{
								try {
									mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,  mPurchaseFinishedListener, "");
								} catch (IabHelper.IabAsyncInProgressException e) {
									complain("Error launching purchase flow. Another async operation in progress.");
									setWaitScreen(false);
								}
							}
							else
								Log("RequestPurchase: mHelper is null");
						}
			});
		}
	}
	
	/**
	 * Purchase cancel callback. 
	 * Tells Unity that the payment was cancelled.
	 */
	public void OnPurchaseCancel() {
		UnityPlayer.UnitySendMessage("InAppBuy", "OnPurchaseCancel", "");
	}
	
	/**
	 * 
	 * @param msg : billing response code
	 */
	public void OnPurchaseFail(String msg) {
		UnityPlayer.UnitySendMessage("InAppBuy", "OnPurchaseFail", msg);
	}
	
	public String JsonString(String id, String value) {
		// Writes a quoted key and value, escaping only double quotes: id mSku with value a"b gives
		// "mSku":"a\"b". The value must not be null, since replace is called on it.
		return String.format("\"%s\":\"%s\"", id, value.replace("\"", "\\\""));
	}
	
	public String JsonLong(String id, long value) {
		// Numbers are written unquoted with %d: mPurchaseTime with value 1500 gives
		// "mPurchaseTime":1500.
		return String.format("\"%s\":%d", id, value);
	}
	
	public String JsonInteger(String id, int value) {
		return String.format("\"%s\":%d", id, value);
	}

	public String ToJson(Purchase purchase) {
		// Joins ten pairs in a fixed order inside braces, with a comma after every pair but the
		// last; mOriginalJson is nested as an escaped string, not as an object.
		String ret = "";
		ret += "{";
		
		ret += JsonString("mItemType", purchase.getItemType()) + ",";
		ret += JsonString("mOrderId", purchase.getOrderId()) + ",";
		ret += JsonString("mPackageName", purchase.getPackageName()) + ",";
		ret += JsonString("mSku", purchase.getSku()) + ",";
		ret += JsonLong("mPurchaseTime", purchase.getPurchaseTime()) + ",";
		ret += JsonInteger("mPurchaseState", purchase.getPurchaseState()) + ",";
		ret += JsonString("mDeveloperPayload", purchase.getDeveloperPayload()) + ",";
		ret += JsonString("mToken", purchase.getToken()) + ",";
		ret += JsonString("mOriginalJson", purchase.getOriginalJson()) + ",";
		ret += JsonString("mSignature", purchase.getSignature());
		
		ret += "}";
		return ret;
	}

	
	/**
	 * purchase가 소비(consume)되었을 때 호출된다.
	 */
	public void OnComsumePurchase(Purchase purchase) {
		Log("purchase signature:" + purchase.getSignature());
		Log("purchase original json:" + purchase.getOriginalJson());
		Log("purchase Token:" + purchase.getToken());

		Log("purchase mItemType:" + purchase.getItemType());
		Log("purchase mOrderId:" + purchase.getOrderId());
		Log("purchase mPackageName:" + purchase.getPackageName());
		Log("purchase mSku:" + purchase.getSku());

		String json = ToJson(purchase);

		Log("purchase json:" + json);

		// Unity's InAppBuy object receives this ToJson string in RequestPurchaseReward.
		RequestPurchaseReward(json);
	}

	public void RequestPurchaseReward(String json) {
		UnityPlayer.UnitySendMessage("InAppBuy", "RequestPurchaseReward", json);
	}
	
	/**
	 * Request code passed to launchPurchaseFlow; the helper compares incoming activity results
	 * against it.
	 */
	static final int RC_REQUEST = 10001;

	public void ErasePurchaseData() {
		saveData("");
	}
	
	public void OnQueryInventory()
	{
		// Unlike the other messages, this one goes to the MembershipManager object, with an empty
		// argument.
		UnityPlayer.UnitySendMessage("MembershipManager", "OnQueryInventory", "");
	}
}
