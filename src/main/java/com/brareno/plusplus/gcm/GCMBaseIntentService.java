/*
 * Subclasses supply the four abstract handlers. onHandleIntent is final, so subclasses cannot
 * change the dispatch order. It runs on the worker thread that IntentService creates, handling one
 * intent at a time, and passes each handler the application context rather than the service.
 */
package com.brareno.plusplus.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches the push service's intents: messages to onMessage, registration results to
 * onRegistered, onUnregistered or onError, and anything else to onUnhandledAction.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {
		// The name is given to IntentService's worker thread.
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		} else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			// A registration id wins over an unregistered extra when both are present. With
			// neither, onError runs even if the "error" extra is absent, so errorId may be null.
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		} else {
			onUnhandledAction(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected void onUnhandledAction(Context context, Intent intent) {
	}
}
