/*
 * Keeps one binding to the store's billing service and runs setup, inventory query, purchase and
 * consume against it. startSetup must come first, because it stores the binder the other
 * operations call; until then the purchase flow answers billing unavailable. The purchase flow,
 * inventory query and consume share one in-progress flag. flagStartAsync claims the flag or throws
 * IabAsyncInProgressException, and the flag is released just before the listener is called.
 * Disposal requested while busy waits for that release.
 */
package com.renmemex.plugins.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service, version 3: sets up the connection, queries the owned
 * purchases, runs the purchase flow and consumes purchases. A purchase counts only when its signature
 * verifies against the public key given. One asynchronous operation runs at a time, and listeners are
 * answered on the main thread.
 */
public class IabHelper {
	/**
	 * Codes of zero and above come from the store and are passed on unchanged. Negative codes are
	 * made by this helper for failures the store itself does not report.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so results from the background threads are answered there,
	 * whatever thread started them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set together by flagStartAsync and cleared together by flagEndAsync. The operation name only
	 * appears in the exception message.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Set by disposeWhenFinished while busy. flagEndAsync then disposes just before the pending
	 * listener runs.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * These hold the request code and listener of the purchase flow in progress.
	 * handleActivityResult answers only a result that carries this code while the listener is set.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service and checks that it supports in-app billing. Without a
	 * billing service the listener hears BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// Assigned before binding so that dispose can unbind this same connection.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, launchPurchaseFlow answers billing unavailable. The
				// connection object itself stays set.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Any non-zero answer, for example 3, reaches the listener as the result code
					// together with the error message.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				// Runs on the main thread, where the system delivers service connection callbacks.
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// bindService is tried only when some service resolves the intent, and a false return
		// counts the same as no service. When the bind succeeds, the listener is answered later
		// from onServiceConnected.
		if (services == null || services.isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the billing service now, or once the asynchronous operation in progress has finished.
	 */
	public void disposeWhenFinished() {
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	private void dispose() {
		logDebug("Disposing.");
		// Unbinds only when a connection is both registered and connected. In either case all
		// references are dropped.
		if (mServiceConn != null && mService != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's buy screen for the SKU; its result comes back through handleActivityResult.
	 * Without a bound billing service the listener hears BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// Checked before the in-progress flag is claimed, so this answer leaves the flag
		// untouched.
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}
		// Throws at once if another operation holds the flag, and the listener is never called.
		flagStartAsync("launchPurchaseFlow");
		IabResult error;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as success.
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the flag still held. It is released only when handleActivityResult
				// gets the matching result.
				return;
			}
			error = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			error = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			error = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// On every failure path the flag is released first, then the listener hears the error with
		// a null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(error, null);
	}

	/**
	 * Hands the buy screen's result to the purchase listener. Returns false when the result is not
	 * the one of the purchase flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or a second delivery after the listener was cleared,
		// is left for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Released before the result is worked out, so the listener may start a new operation.
		flagEndAsync();

		int response = getResponseCode(data == null ? null : data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// The checks run in this order, so a canceled result reports user cancelled even when data
		// is null. Example: RESULT_OK with RESPONSE_CODE 7 in the extras gives IabResult 7,
		// "Problem purchasing item."
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// A Purchase is built only after verification, so a success result never
					// carries an unverified purchase.
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Asks the store for the owned purchases on a background thread; those whose signature verifies
	 * make up the inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed query still answers with this inventory, which may be empty or only
				// partly filled.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inventory);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				answerOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// The data and signature lists are paired by index. Each entry whose signature fails is
		// skipped with a warning, and the rest still count toward a success result. Example: three
		// entries where the second fails give an inventory of two.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store to consume the purchase on a background thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The store identifies the purchase to consume by its token, which is read
					// from purchaseToken in the JSON.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				answerOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Wraps the answer so that, on the main thread, the flag is released and any deferred dispose
	 * is done just before the listener runs.
	 */
	private void answerOnMainThread(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				answer.run();
			}
		});
	}

	/**
	 * SHA1withRSA over the purchase JSON, with the X.509 public key given in Base64. A missing or
	 * malformed key or signature fails.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform's default charset.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64 raises IllegalArgumentException, and a key or signature the crypto
			// provider rejects raises GeneralSecurityException. Both are logged and count as a
			// failed check.
			Log.w(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Any Number is accepted, so an Integer or a Long code is read. A missing bundle, a
		// missing key or any other type reads as 0, which is success. Example: Long 6 gives 6, but
		// the String "6" gives 0.
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Example message: "Can't start async operation (consume) because another async operation
		// (refresh inventory) is in progress."
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
		// Carries out a dispose that was requested while busy.
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	private void logDebug(String msg) {
		// Nothing is logged unless enableDebugLogging(true) was called. Warnings go through Log.w
		// directly and ignore this setting.
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * A checked exception thrown by flagStartAsync, so every caller of an asynchronous operation
	 * must handle a busy helper.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}
}
