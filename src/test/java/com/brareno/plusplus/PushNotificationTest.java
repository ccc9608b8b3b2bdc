/*
 * Drives the push receiver with RECEIVE and REGISTRATION intents and checks what follows. A
 * message posts a notification tagged with the package name, a colon and its type, and sends text
 * logged under "Unity". Messages with images get custom layouts filled from the downloads. A
 * message with a later local time is deferred to an alarm. Unity messages go to the listener name
 * set before each test, and an empty name stops them.
 */
package com.brareno.plusplus;

import static com.renmemex.plugins.PluginStart.deliverPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.renmemex.seastarworld.slot.poker.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every posted notification's tag is this prefix followed by the message type, for example the
	 * package name plus ":gift".
	 */
	private final String tagPrefix = app.getPackageName() + ":";

	@Before
	public void setUp() {
		GCMIntentService.setListnerName(app, "PushListener");
	}

	private void push(String message) {
		deliverPush(app, new Intent(RECEIVE).putExtra("message", message));
	}

	private StatusBarNotification[] posted() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	private List<String> unity() {
		// UnityPlayer.UnitySendMessage logs "object.method: message" under "Unity", so this list
		// holds everything sent to Unity, in order.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void plainMessageIsNotifiedAndItsExtraInfoReachesUnity() {
		push("{\"type\":\"gift\",\"title\":\"Hi\",\"content\":\"There\",\"extra_info\":\"x\",\"ongoing\":false}");

		StatusBarNotification[] posted = posted();
		assertEquals(1, posted.length);
		assertEquals(tagPrefix + "gift", posted[0].getTag());
		assertEquals("Hi", posted[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("There", posted[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// "ongoing":false must leave the ongoing-event flag clear.
		assertEquals(0, posted[0].getNotification().flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(List.of("PushListener.onPushNotificationsReceived: x"), unity());

		// With an empty listener name the next message is still posted, but nothing more goes to
		// Unity, so the log stays at one entry.
		GCMIntentService.setListnerName(app, "");
		push("{\"type\":\"chat\",\"title\":\"Hi\",\"content\":\"Again\",\"extra_info\":\"y\"}");
		assertEquals(2, posted().length);
		assertEquals(1, unity().size());
	}

	/**
	 * Encodes a solid-colour image of the given size. The width of the bitmap each view ends up
	 * with then shows which download it came from.
	 */
	private static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void extendedMessageUsesTheCustomLayoutsWithItsImages() throws Exception {
		// Port 0 lets the system choose a free port; base reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] icon = png(16, 16, 0x00FF00);
		byte[] background = png(40, 20, 0x0000FF);
		server.createContext("/", exchange -> {
			// Any path but /icon.png, including /bg.png, answers with the 40-pixel-wide
			// background.
			byte[] body = exchange.getRequestURI().getPath().equals("/icon.png") ? icon : background;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			push("{\"type\":\"ad\",\"title\":\"Sale\",\"content\":\"Now\",\"title_color\":\"#FF0000\","
					+ "\"noti_icon\":\"" + base + "/icon.png\",\"noti_bg_image_url\":\"" + base + "/bg.png\"}");
		} finally {
			// The server is stopped before the views are checked, so both images must have been
			// fetched while the push was handled.
			server.stop(0);
		}

		Notification notification = posted()[0].getNotification();
		assertEquals(R.layout.pp_gcm_notification_normal, notification.contentView.getLayoutId());
		assertEquals(R.layout.pp_gcm_notification_expand, notification.bigContentView.getLayoutId());
		View normal = notification.contentView.apply(app, new FrameLayout(app));
		TextView title = normal.findViewById(R.id.pp_gcm_normal_title);
		assertEquals("Sale", title.getText().toString());
		// "#FF0000" is parsed with full alpha, giving 0xFFFF0000.
		assertEquals(0xFFFF0000, title.getCurrentTextColor());
		assertEquals(16, ((BitmapDrawable) ((ImageView) normal.findViewById(R.id.pp_gcm_normal_large_icon)).getDrawable()).getBitmap().getWidth());
		View expand = notification.bigContentView.apply(app, new FrameLayout(app));
		assertEquals(40, ((BitmapDrawable) ((ImageView) expand.findViewById(R.id.pp_gcm_expand_big_picture)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void localTimeLaterTodayIsDeferredToThisAppsReceiverAndPastTimeShowsAtOnce() {
		TimeZone zone = TimeZone.getDefault();
		long day = 24 * 60 * 60 * 1000L;
		// a zone where it is about noon now, so that five minutes either way stay within today
		TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - System.currentTimeMillis() % day), "Noon"));
		try {
			// local_time 1205 lies five minutes after the simulated noon.
			String later = "{\"type\":\"alarm\",\"title\":\"Later\",\"content\":\"x\",\"local_time\":\"1205\"}";
			push(later);
			assertEquals(0, posted().length);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			// Nothing is posted yet. The alarm fires just under five minutes ahead, and the
			// four-minute bound allows for the time already spent.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60 * 1000);
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(later, fired.getStringExtra("message"));
			// Clears earlier started services so that the one read below is the one started by the
			// alarm's broadcast.
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(fired);
			// Runs the main looper so the broadcast reaches its receiver before the started
			// service is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(GCMIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

			// 1155 is already past today, so it is posted at once under the alarm tag and sets no
			// alarm.
			push("{\"type\":\"alarm\",\"title\":\"Past\",\"content\":\"x\",\"local_time\":\"1155\"}");
			assertEquals(tagPrefix + "alarm", posted()[0].getTag());
			assertNull(alarms.getNextScheduledAlarm());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void registrationResultsReachUnity() {
		// A registration id and a registration error each reach Unity through their own listener
		// method, in the order delivered.
		deliverPush(app, new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
		deliverPush(app, new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));

		assertEquals(List.of("PushListener.onRegisteredForPushNotifications: reg-42",
				"PushListener.onFailedToRegisteredForPushNotifications: SERVICE_NOT_AVAILABLE"), unity());
	}

	@Test
	public void messageThatIsNotJsonOrHasNoTypeShowsNothing() {
		// Text that does not parse as JSON, and JSON without a type, both post nothing.
		push("not json");
		push("{\"title\":\"Hi\",\"content\":\"There\"}");

		assertEquals(0, posted().length);
	}
}
