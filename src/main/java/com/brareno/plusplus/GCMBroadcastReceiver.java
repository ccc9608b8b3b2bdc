/*
 * Extends the gcm package receiver and overrides only the intent service class name it returns,
 * pointing it at GCMIntentService in this package.
 */
package com.brareno.plusplus;

import android.content.Context;

public class GCMBroadcastReceiver extends com.brareno.plusplus.gcm.GCMBroadcastReceiver {


	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.brareno.plusplus.GCMIntentService";
	}
}
