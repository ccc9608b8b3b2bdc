/*
 * Checks how the notification launcher routes a tap. The launcher finishes at once and starts one
 * activity, chosen by the "type" extra. An ad opens its URL. A game opens the named package's
 * launcher activity, or falls back to PluginMainActivity. Gift and fight open PluginMainActivity.
 * Pushes sent through deliverPush post the notification whose counter the gift tap is checked
 * against.
 */
package com.brareno.plusplus;

import static com.renmemex.plugins.PluginStart.deliverPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renmemex.plugins.activity.PluginMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void push(String message) {
		// Posts a notification the way a received cloud message would, with the JSON text in the
		// "message" extra.
		deliverPush(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	/** Opens the launcher as a tapped notification does and returns what it started. */
	private Intent tap(String type, String url, String extraInfo) {
		Intent tapped = new Intent(app, GCMIntentService.LauncherActivity.class)
				.putExtra("type", type).putExtra("url", url).putExtra("extra_info", extraInfo);
		GCMIntentService.LauncherActivity launcher = Robolectric.buildActivity(
				GCMIntentService.LauncherActivity.class, tapped).create().get();
		// The launcher shows nothing of its own: it must already be finishing once onCreate
		// returns.
		assertTrue(launcher.isFinishing());
		// Each call pops the next started activity, so every tap is read on its own.
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void tappedNotificationIsRoutedByType() {
		Intent ad = tap("ad", "http://127.0.0.1/promo", null);
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://127.0.0.1/promo", ad.getDataString());

		ComponentName otherGame = new ComponentName("com.other.game", "com.other.game.Main");
		// Adds an activity and gives it a MAIN/LAUNCHER filter, so the package manager can find a
		// launch intent for that package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(otherGame);
		IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
		launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(otherGame, launcherFilter);
		Intent installedGame = tap("game", "com.other.game", "payload-1");
		assertEquals(otherGame, installedGame.getComponent());
		// The tap's extra_info travels on under the name "payload".
		assertEquals("payload-1", installedGame.getStringExtra("payload"));

		ComponentName thisApp = new ComponentName(app, PluginMainActivity.class);
		Intent missingGame = tap("game", "com.missing.game", "payload-2");
		assertEquals(thisApp, missingGame.getComponent());
		assertEquals("payload-2", missingGame.getStringExtra("payload"));
		// An installed package with no launcher activity falls back to this app, just like a
		// missing one.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.no.launcher", "com.no.launcher.Worker"));
		Intent unlaunchableGame = tap("game", "com.no.launcher", "payload-3");
		assertEquals(thisApp, unlaunchableGame.getComponent());
		assertEquals("payload-3", unlaunchableGame.getStringExtra("payload"));

		// A gift notification is posted first so that the tap has a counter to act on.
		push("{\"type\":\"gift\",\"title\":\"Hi\",\"content\":\"x\"}");
		Intent gift = tap("gift", null, "ignored");
		assertEquals(thisApp, gift.getComponent());
		// For a gift the extra_info is dropped: the started intent has no extras at all.
		assertNull(gift.getExtras());
		push("{\"type\":\"gift\",\"title\":\"Hi\",\"content\":\"y\"}");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("badge counter reset by the tap", 0, notifications.getActiveNotifications()[0].getNotification().number);

		Intent fight = tap("fight", null, "battle-7");
		assertEquals(thisApp, fight.getComponent());
		// Fight passes its type as execute_type, alongside the extra_info.
		assertEquals("fight", fight.getStringExtra("execute_type"));
		assertEquals("battle-7", fight.getStringExtra("extra_info"));
	}
}
