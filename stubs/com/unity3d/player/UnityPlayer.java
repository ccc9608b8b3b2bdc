/*
 * Stand-in for the Unity engine's UnityPlayer (the host that loads this plugin; it is not rebuilt).
 * Only what the plugin calls: the current activity, and UnitySendMessage, which logs the game object,
 * method and message under the tag "Unity" so that a run shows what reaches Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
