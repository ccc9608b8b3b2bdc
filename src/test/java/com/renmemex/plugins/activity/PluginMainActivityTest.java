/*
 * Checks that the game activity becomes UnityPlayer.currentActivity and hides the system bars in
 * sticky immersive full screen. It also checks that the activity forwards its lifecycle and result
 * events to the callback registered with CallbackHolder.
 */
package com.renmemex.plugins.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginMainActivityTest {

	@Test
	public void gameActivityIsFullScreenAndForwardsItsLifecycleToTheCallbacks() {
		List<String> calls = new ArrayList<String>();
		// CallbackHolder is reached through a shared Instance(), so callbacks left by other tests
		// are cleared first.
		CallbackHolder.Instance().callbacks.clear();
		// A dynamic proxy serves as the callback and records only the names of the methods called
		// on it, in order.
		CallbackHolder.Instance().registerActivityCallback((ActivityCallback) Proxy.newProxyInstance(
				ActivityCallback.class.getClassLoader(), new Class<?>[] {ActivityCallback.class},
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<PluginMainActivity> game = Robolectric.buildActivity(PluginMainActivity.class, launch).setup();
		PluginMainActivity activity = game.get();
		assertSame(activity, UnityPlayer.currentActivity);
		int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Masking with the expected bits checks that every one of them is set, whatever other
		// flags are present.
		assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		activity.onActivityResult(7, 1, new Intent());
		game.newIntent(new Intent("again"));
		game.pause().resume();
		activity.onConfigurationChanged(new Configuration());
		game.pause().stop().destroy();

		// Only these events are forwarded: setup yields onCreate and onResume alone, and stopping
		// adds no entry.
		assertEquals(List.of("onCreate", "onResume", "onActivityResult", "onNewIntent", "onPause", "onResume",
				"onConfigurationChanged", "onPause", "onDestroy"), calls);
	}
}
