/*
 * Wraps a listener and calls it, with no arguments, for each broadcast whose action is ACTION.
 */
package com.renmemex.plugins.iab.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store broadcasts that the purchases have changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action are ignored, even if the receiver was registered for more.
		if (ACTION.equals(intent.getAction())) {
			mListener.receivedBroadcast();
		}
	}
}
