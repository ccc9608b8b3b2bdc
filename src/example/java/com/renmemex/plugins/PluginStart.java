/*
 * Runs the plugin inside a Robolectric JUnit test and acts as the host and the system for one push
 * message. It launches the main activity from the package's launch intent, makes a billing service
 * resolvable, calls the billing Init and waits until the log shows that the inventory query has
 * finished. It then sends the push as a broadcast and runs the intent service that this broadcast
 * starts. Last, it prints each active notification's title and text, and each log line under the
 * tag read at the end.
 */
package com.renmemex.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.BillingServiceStandIn;
import com.brareno.plusplus.GCMIntentService;
import com.renmemex.plugins.activity.PluginMainActivity;
import com.renmemex.plugins.iab.BillingActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Unity loads this plugin into the game; here Robolectric is the host and this class plays
 * Unity's and the system's part for one push message:
 * mvn -q test -Dtest=PluginStart -Dmessage='{"type":"gift","title":"Hi","content":"There","extra_info":"x"}'
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
	/**
	 * This is the action the billing setup binds with. installStore registers both a resolve entry
	 * and a bind target under it, so that a lookup and a bind of this intent both succeed.
	 */
	private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** Installs the given billing service on the device, as the phone's store would be. */
	public static void installStore(Application app, BillingServiceStandIn service) {
		Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		// Without this resolve entry, a query for services that handle the intent finds nothing,
		// and IabHelper.startSetup reports billing unavailable without trying to bind.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
		// Routes a bindService for this intent to the given service object, whose binder then
		// reaches onServiceConnected.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(store.serviceInfo.packageName, store.serviceInfo.name), service);
	}

	/** Runs the main looper until the condition holds, while background threads finish their work. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 500 times with a 10 ms sleep, so it gives up after about five seconds and
		// returns without failing. The sleep lets background threads post their answers before the
		// looper runs them.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers a push service broadcast as the system does, and runs the service it starts. */
	public static void deliverPush(Context context, Intent broadcast) {
		// Cleared first so that getNextStartedService below returns the service started by this
		// broadcast, not one left over from earlier steps.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		context.sendBroadcast(broadcast);
		// Delivery is queued on the main looper. Idling it runs the receivers, and the service
		// they start is only recorded, not run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds the recorded service and hands it the same intent directly on this thread, so the
		// message is processed before the notifications are read.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the activity through its start-up lifecycle before the test goes on.
		PluginMainActivity game = Robolectric.buildActivity(PluginMainActivity.class, launch).setup().get();
		System.out.println("Started " + game.getComponentName().flattenToShortString());

		// The store is installed before the billing Init, so that the billing lookup and bind can
		// resolve.
		installStore(app, new BillingServiceStandIn(app));
		GCMIntentService.setListnerName(game, "PushListener");
		BillingActivity.Instance().Init();
		// Goes on once a line on tag RenmeMex ends with onQueryInventoryFinished, or after the
		// idleUntil limit if no such line appears.
		idleUntil(() -> ShadowLog.getLogsForTag("RenmeMex").stream()
				.anyMatch(log -> log.msg.endsWith("onQueryInventoryFinished")));

		// A -Dmessage system property replaces the default gift message.
		String message = System.getProperty("message",
				"{\"type\":\"gift\",\"title\":\"Hi\",\"content\":\"There\",\"extra_info\":\"x\"}");
		System.out.println("Push message: " + message);
		// The JSON travels under the "message" extra of an intent with the push receive action.
		deliverPush(game, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the title and text from each notification's extras under the standard keys
		// android.title and android.text; a missing one prints as null.
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			System.out.println("Notification " + posted.getTag() + ": title \""
					+ posted.getNotification().extras.getCharSequence("android.title") + "\", text \""
					+ posted.getNotification().extras.getCharSequence("android.text") + "\"");
		}
		// Prints every log line recorded under this tag during the run.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Reached Unity: " + log.msg);
		}
	}
}
