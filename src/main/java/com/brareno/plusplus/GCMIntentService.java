/*
 * Receives push messages through the GCM base service, turns each one into a system notification,
 * and passes registration results and message payloads to a Unity game object. onMessage parses
 * the payload with an image fetcher created in onCreate. It then either shows the message at once
 * through processMessage or, when the message names a later local HH:MM time today, sets an alarm
 * that delivers the same text again. processMessage chooses a custom-layout builder or the legacy
 * Notification constructor, posts one notification per type tag, briefly wakes the screen and
 * forwards extra info to Unity. Tapping the notification opens the nested LauncherActivity, which
 * routes by type to a URL, another installed app or this app, resets the shared notification
 * counter and finishes itself.
 */
package com.brareno.plusplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brareno.plusplus.gcm.GCMBaseIntentService;
import com.brareno.pp_check.bitmaps.ImageCache;
import com.brareno.pp_check.bitmaps.ImageFetcher;
import com.brareno.pp_check.richview.SimpleHtmlParser;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	/**
	 * Intent extra that holds the raw push text; registerDeferredNotification copies it into the
	 * alarm intent.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Manifest meta-data keys are checked first for the large icon, small icon and sound
	 * resources; the RESOURCE_ names below are the fallbacks, looked up by name.
	 */
	public static final String PP_PUSH_LARGE_ICON_KEY = "com.brareno.plusplus.gcm.large_icon";
    public static final String PP_PUSH_SMALL_ICON_KEY = "com.brareno.plusplus.gcm.icon";
    public static final String PP_PUSH_SOUND_FILE_KEY = "com.brareno.plusplus.gcm.sound";
    public static final String RESOURCE_LARGE_ICON = "gcm_notification_large_icon";
    public static final String RESOURCE_SMALL_ICON = "gcm_notification_icon";
    public static final String RESOURCE_SOUND_FILE = "gcm_notification_sound";
    
    
	/**
	 * Action that onUnhandledAction sends back into onMessage.
	 */
	public static final String ACTION_ALARM = "com.brareno.google.android.gcm.action_alarm";
	/**
	 * Running count stamped into each notification's number field by both builders;
	 * LauncherActivity sets it back to 0 when a notification with a type is opened.
	 */
	private static AtomicInteger mSeq = new AtomicInteger();
	/**
	 * Looper of one background daemon thread shared by all instances and created lazily under the
	 * class lock; the delayed wake-lock releases run on it.
	 */
	private static Looper sWakeLockLooper;
	/**
	 * Created on first use in processMessage; acquired once for each notification shown while the
	 * screen is off, and released 10 seconds later.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Handed to GCMIntentParser.parse for every message.
	 */
	private ImageFetcher mImageFetcher;
	
	/**
	 * Name of the Unity object that receives events; it is process-wide, and while it is empty
	 * fireUnityEvent sends nothing.
	 */
	private static String mGameObject = "";
	public static final String PROPERTY_UNITY_OBJECT_NAME = "unity_object_name";
	
	@Override
	public void onCreate() {
		// Set up once per service instance, before super.onCreate runs, with a cache named "gcm".
		if (mImageFetcher == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "gcm");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

			mImageFetcher = new ImageFetcher(this);
			mImageFetcher.addImageCache(cacheParams);
		}

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		final String message = intent.getStringExtra(EXTRA_MESSAGE);
		Log.v(TAG, "onMessage: " + message);

		GCMIntentParser.Value msg = null;
		try {
			msg = GCMIntentParser.parse(mImageFetcher, message);
			// A null parse result drops the message without showing anything.
			if (msg == null) {
				return;
			}

			// check local time and register deferred notification.
			String localTimeString = msg.getLocalTime();
			// Only a 4-character HHMM time defers the message, and only when that time is still
			// ahead today: at 09:30, "1400" sets an alarm about 4.5 hours out, while "0800" is
			// shown at once rather than tomorrow.
			if (localTimeString != null && localTimeString.length() == 4/*HHMM*/) {
				Date notiTime = parseLocalTime(localTimeString);
				Date now = new Date();
				if (now.before(notiTime)) {
					long deferred = notiTime.getTime() - now.getTime();
					// When the alarm fires, the same raw text comes back here and is parsed again;
					// its time is no longer ahead, so it goes on to processMessage.
					registerDeferredNotification(context, intent, deferred);
					return;
				}
			}
			// occur notification immediately
			processMessage(context, msg);

		} catch (Exception e) {
			// Any failure, including a NumberFormatException from a non-numeric time, is logged
			// and drops the message.
			e.printStackTrace();
		} finally {
			if (msg != null) {
				// Runs on every path, including the deferred return, so a parsed value is always
				// released.
				msg.dispose();
			}
		}
	}

	/**
	 * Builds today's date at the given hour and minute, keeping the seconds and milliseconds of
	 * the current moment; "0745" gives hour 7 and minute 45. Non-digit text throws
	 * NumberFormatException to the caller.
	 */
	private static Date parseLocalTime(String v) {
		Calendar cal = Calendar.getInstance();
		int hour = Integer.parseInt(v.substring(0, 2));
		int minute = Integer.parseInt(v.substring(2));
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}
	
	/**
	 * Schedules a wake-up alarm that broadcasts a copy of the incoming intent after the given
	 * delay, keeping only its action and the message extra.
	 */
	private static void registerDeferredNotification(Context context, Intent intent, long millis) {
		// add intent
		Intent newIntent = new Intent();

		// do not modify the handler, just copy the component
		Log.v(TAG, "intent component:" + intent.getComponent());
		Log.v(TAG, "intent action:" + intent.getAction());
		Log.v(TAG, "intent extra:" + intent.getStringExtra(EXTRA_MESSAGE));

		// The alarm broadcast goes to this app's GCMBroadcastReceiver, whatever component the
		// incoming intent had.
		newIntent.setComponent(new ComponentName(context, GCMBroadcastReceiver.class));
		newIntent.setAction(intent.getAction());
		newIntent.putExtra(EXTRA_MESSAGE, intent.getStringExtra(EXTRA_MESSAGE));

		// Request code 1 with the same component and action matches an existing PendingIntent, so
		// FLAG_UPDATE_CURRENT swaps in the newest message and the alarm set on it replaces the
		// earlier one: at most one deferred message per action waits at a time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 1, newIntent,
				PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP counts on wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);

		Log.v(TAG, "deferred alarm after " + millis);
		
	}

    /**
     * Shows one parsed message: builds the launch intent the notification carries, posts the
     * notification, wakes the screen if needed and passes the extra info to Unity.
     */
    protected void processMessage(Context context, GCMIntentParser.Value msg) {
		// LauncherActivity reads type, url and extra_info from this intent when the notification
		// is tapped.
		Intent resultIntent = new Intent(context, LauncherActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.putExtra("type", msg.getType());
		resultIntent.putExtra("url", msg.getUrl());
		resultIntent.putExtra("extra_info", msg.getExtraInfo());

		int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
		
		// The tag makes each message type replace the previous notification of that type, for
		// example "pkg:gift".
		String notiId = context.getPackageName() + ":" + msg.getType();
		int requestCode = msg.getTypeId();
		
		if ("broadcast".equals(msg.getType())) {
			// consider extra info, it has target name
			try {
				JSONObject arg = new JSONObject(msg.getExtraInfo());
				final String pkgName = arg.optString("target");
				// A broadcast with a non-empty target gets its own tag, for example
				// "pkg:broadcast:other", so it stands beside notifications for other targets. The
				// time-based request code keeps its PendingIntent from matching another one and
				// overwriting its extras. Bad JSON in the extra info keeps the type-level tag and
				// code.
				if (pkgName != null && !pkgName.isEmpty()) {
					notiId = notiId + ":" + pkgName;
					requestCode = (int) System.currentTimeMillis();
				}
			} catch (Exception e) {
				// not our interest
			}
		}
		
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, requestCode, resultIntent, flags);
		Notification noti = null;
		// Custom-layout notifications need API 11 and a message in the extended format; otherwise,
		// or if the builder yields null, the legacy constructor is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && msg.isExtendedFormat()) {
			Log.v(TAG, "build expanded type notification");
			noti = buildExpandedNotification(context, pendingIntent, msg);
		}
		if (noti == null) {
			// fall back to the old type notification
			Log.v(TAG, "build old type notification");
			noti = buildNotification(context, pendingIntent, msg);
		}

		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(notiId, 0); // replace a previous notification of the same type
		mgr.notify(notiId, 0, noti);

		/*
		 * Lets wake up the sleeping device
		 *  - acquire the wake lock (FULL + ACQUIRE_CAUSES_WAKEUP) and release it
		 *    10 seconds later through a handler on a background looper.
		 */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wakes the device only when the screen is off and the app holds WAKE_LOCK.
        if (!pm.isScreenOn() && checkPermision(context, android.Manifest.permission.WAKE_LOCK)) {
            // The class lock guards lazy creation of the lock and the shared looper against
            // concurrent calls, and the delayed release takes the same lock.
            synchronized (GCMIntentService.class/*LOCK*/) {
	            if (mWakeLock == null) {
	                //noinspection deprecation
	                mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
	                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
	                "GCMIntentService");
	            }
	            if (sWakeLockLooper == null) {
	                HandlerThread thread = new HandlerThread("WakeLockLooper", Process.THREAD_PRIORITY_BACKGROUND);
	                thread.setDaemon(true);
	                thread.start();
	                sWakeLockLooper = thread.getLooper();
	            }
            }
			Log.v(TAG, "Try to acquire wake lock");
			// A WakeLock counts references by default, so each acquire here is matched by one
			// delayed release, and overlapping messages keep the screen on until the last
			// 10-second window ends.
			mWakeLock.acquire();

			// 10sec
			new Handler(sWakeLockLooper) {
				@Override
				public void handleMessage(Message msg) {
					Log.v(TAG, "Try to release wake lock");
					synchronized (GCMIntentService.class/*LOCK*/) {
						mWakeLock.release();
					}
				}
			}
			.sendEmptyMessageDelayed(0, 10 * 1000);
		}

        // Unity receives the raw extra info of a shown message only when it has any.
        if (msg.getExtraInfo() != null) {
        	fireUnityEvent(context, "onPushNotificationsReceived", msg.getExtraInfo());
        }

    }

	@Override
	protected void onUnhandledAction(Context context, Intent intent) {
		// An intent with the alarm action is treated as a fresh push message; other actions are
		// ignored.
		if (intent.getAction().equals(ACTION_ALARM)) {
			onMessage(context, intent);
			return;
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v(TAG, "onError: " + errorId);
		
		fireUnityEvent(context, "onFailedToRegisteredForPushNotifications", errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v(TAG, "onRegistered: " + registrationId);
		
		// Unity receives the new registration id; nothing is sent on unregister.
		fireUnityEvent(context, "onRegisteredForPushNotifications", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(TAG, "onUnregistered: " + registrationId);
	}

	/**
	 * Legacy path: fills a Notification field by field with the same rules as the builder path,
	 * except for the custom views.
	 */
	@TargetApi(Build.VERSION_CODES.BASE)
	private Notification buildNotification(Context context, PendingIntent pendingIntent,
			GCMIntentParser.Value msg) {

		Notification noti = new Notification(getIcon(context),
				SimpleHtmlParser.parse(msg.getTicker()),
				System.currentTimeMillis());
		// default values
		noti.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

		// update notification according to message
		if (msg.getAutoCancel() != null && msg.getAutoCancel() == false) {
			noti.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
		if (msg.getOnlyAlertOnce() != null && msg.getOnlyAlertOnce() == false) {
			noti.flags &= ~Notification.FLAG_ONLY_ALERT_ONCE;
		}
		if (checkPermision(context, android.Manifest.permission.VIBRATE)) {
			// A vibration pattern from the message replaces the system vibration; with no pattern,
			// DEFAULT_VIBRATE is used. Without the VIBRATE permission, neither is set.
			if ((noti.vibrate = msg.getVibrates()) == null) {
				noti.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		// sound
		if ((noti.sound = getSoundResourceUrl(context)) == null) {
			noti.defaults |= Notification.DEFAULT_SOUND;
		}
		if (checkPermision(context, android.Manifest.permission.FLASHLIGHT)) {
			if (msg.getLights() != null) {
				// The lights array is read in order as colour, on time and off time in
				// milliseconds.
				noti.ledARGB = msg.getLights()[0];
				noti.ledOnMS = msg.getLights()[1];
				noti.ledOffMS = msg.getLights()[2];
			}
		}
		if (msg.getOngoing() != null && msg.getOngoing()) {
			noti.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		// Defaults from the message replace the whole defaults mask, including the vibrate and
		// sound bits set above.
		if (msg.getDefaults() != null) {
			noti.defaults = msg.getDefaults().intValue();
		}

		// Each notification takes the next counter value: the first one after a reset shows 0, the
		// next shows 1.
		noti.number = mSeq.getAndIncrement();

		noti.setLatestEventInfo(context,
				SimpleHtmlParser.parse(msg.getTitle()),
				SimpleHtmlParser.parse(msg.getContent()),
				pendingIntent);

		return noti;
	}

	/**
	 * Builder path: same flag, vibration, sound and light rules as buildNotification, plus a
	 * custom content view, a priority and, on API 16 and later, an expanded view when the message
	 * has a background image.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification buildExpandedNotification(Context context, PendingIntent pendingIntent, GCMIntentParser.Value msg) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(getIcon(context))
				.setContentTitle(SimpleHtmlParser.parse(msg.getTitle()))
				.setContentText(SimpleHtmlParser.parse(msg.getContent()))
				.setTicker(SimpleHtmlParser.parse(msg.getTicker()))
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setNumber(mSeq.getAndIncrement());

		if (msg.getAutoCancel() != null && msg.getAutoCancel() == false) {
			builder.setAutoCancel(false);
		}
		if (msg.getOnlyAlertOnce() != null && msg.getOnlyAlertOnce() == false) {
			builder.setOnlyAlertOnce(false);
		}
		// Collects the DEFAULT_* bits for whatever the message left unset; they are applied below
		// unless the message gives its own defaults.
		int defaultFlags = 0;
		if (checkPermision(context, android.Manifest.permission.VIBRATE)) {
			if (msg.getVibrates() != null) {
				builder.setVibrate(msg.getVibrates());
			}
			else {
				defaultFlags |= Notification.DEFAULT_VIBRATE;
			}
		}
		Uri soundResource = getSoundResourceUrl(context);
		if (soundResource != null) {
			builder.setSound(soundResource);
		}
		else {
			defaultFlags |= Notification.DEFAULT_SOUND;
		}
		if (checkPermision(context, android.Manifest.permission.FLASHLIGHT)) {
			if (msg.getLights() != null) {
				builder.setLights(msg.getLights()[0], msg.getLights()[1], msg.getLights()[2]);
			}
		}
		// Unlike the legacy path, a false ongoing value is also applied here.
		if (msg.getOngoing() != null) {
			builder.setOngoing(msg.getOngoing());
		}

		// dynamic content view
		RemoteViews contentViews = createNormalViewContents(context, msg);
		builder.setContent(contentViews);

		// jelly bean support high priority notification !
		builder.setPriority(msg.getPriority() != null ? msg.getPriority() : Notification.PRIORITY_DEFAULT);
		
		// defaults given by the message override the computed ones
		defaultFlags = msg.getDefaults() != null ? msg.getDefaults() : defaultFlags;
		builder.setDefaults(defaultFlags);
		builder.setContentIntent(pendingIntent);

		final Notification noti = builder.build();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& msg.getNotiBgImage() != null) {
			Log.v(TAG, "createBigContentView");
			// bigContentView is a field of the built Notification, so it can only be set after
			// build.
			createAndSetBigContentView(context, noti, msg);
		}

		return noti;

	}

	/**
	 * Fills the collapsed custom layout. Every view is found by name at run time, so the layout
	 * and its ids must exist in the package resources.
	 */
	private static RemoteViews createNormalViewContents(Context context, GCMIntentParser.Value msg) {

		RemoteViews normal = new RemoteViews(context.getPackageName(),
				getPackageResource(context, "layout", "pp_gcm_notification_normal"));
		
		// background
		
		if (msg.getNotiBgColor() != null) {
			normal.setInt(getPackageResource(context, "id", "pp_gcm_normal_base_layout"), "setBackgroundColor", msg.getNotiBgColor());
		}
		
		// icon
		if (msg.getIcon() != null) {
			// Uses the message's icon bitmap when the message names an icon; otherwise it uses the
			// app's large icon, which is null when none is configured.
			normal.setImageViewBitmap(getPackageResource(context, "id", "pp_gcm_normal_large_icon"), msg.getIconImage().getBitmap());
		}
		else {
			normal.setImageViewBitmap(getPackageResource(context, "id", "pp_gcm_normal_large_icon"), getLargeIcon(context));
		}
		normal.setTextViewText(getPackageResource(context, "id", "pp_gcm_normal_title"), Html.fromHtml(msg.getTitle()));
		normal.setTextViewText(getPackageResource(context, "id", "pp_gcm_normal_content"), Html.fromHtml(msg.getContent()));
		// Calls setTime on the date view with the message timestamp through RemoteViews
		// reflection.
		normal.setLong(getPackageResource(context, "id", "pp_gcm_normal_date"), "setTime", msg.getTimestamp());
		normal.setTextViewText(getPackageResource(context, "id", "pp_gcm_normal_info"), "");
		int iconResource = getIcon(context);
		if (iconResource != 0) {
			// The small icon shows on the right at alpha 153 of 255, about 60% opacity, and only
			// when an icon resource was found.
			normal.setImageViewResource(getPackageResource(context, "id", "pp_gcm_normal_right_icon"), iconResource);
			normal.setInt(getPackageResource(context, "id", "pp_gcm_normal_right_icon"), "setAlpha", 153);
			normal.setViewVisibility(getPackageResource(context, "id", "pp_gcm_normal_right_icon"), View.VISIBLE);
		}
		
		if (msg.getTitleColor() != null) {
			normal.setTextColor(getPackageResource(context, "id", "pp_gcm_normal_title"), msg.getTitleColor());
		}
		
		if (msg.getContentColor() != null) {
			// The content colour also applies to the date.
			normal.setTextColor(getPackageResource(context, "id", "pp_gcm_normal_content"), msg.getContentColor());
			normal.setTextColor(getPackageResource(context, "id", "pp_gcm_normal_date"), msg.getContentColor());
		}
		
		return normal;
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void createAndSetBigContentView(Context context, Notification noti, GCMIntentParser.Value msg) {
		RemoteViews expanded = new RemoteViews(context.getPackageName(),
				getPackageResource(context, "layout", "pp_gcm_notification_expand"));

		if (msg.getNotiBgColor() != null) {
			expanded.setInt(getPackageResource(context, "id", "pp_gcm_expand_base_layout"), "setBackgroundColor", msg.getNotiBgColor());
		}
		
		// icon
		if (msg.getIcon() != null) {
			expanded.setImageViewBitmap(getPackageResource(context, "id", "pp_gcm_expand_large_icon"), msg.getIconImage().getBitmap());
		}
		else {
			expanded.setImageViewBitmap(getPackageResource(context, "id", "pp_gcm_expand_large_icon"), getLargeIcon(context));
		}
		expanded.setImageViewBitmap(getPackageResource(context, "id", "pp_gcm_expand_big_picture"), msg.getNotiBgImage().getBitmap());
		expanded.setTextViewText(getPackageResource(context, "id", "pp_gcm_expand_title"), Html.fromHtml(msg.getTitle()));
		expanded.setTextViewText(getPackageResource(context, "id", "pp_gcm_expand_content"), Html.fromHtml(msg.getContent()));
		expanded.setLong(getPackageResource(context, "id", "pp_gcm_expand_date"), "setTime", msg.getTimestamp());
		expanded.setTextViewText(getPackageResource(context, "id", "pp_gcm_expand_info"), "");
		int iconResource = getIcon(context);
		if (iconResource != 0) {
			expanded.setImageViewResource(getPackageResource(context, "id", "pp_gcm_expand_right_icon"), iconResource);
			expanded.setInt(getPackageResource(context, "id", "pp_gcm_expand_right_icon"), "setAlpha", 153);
			expanded.setViewVisibility(getPackageResource(context, "id", "pp_gcm_expand_right_icon"), View.VISIBLE);
		}
		
		if (msg.getTitleColor() != null) {
			expanded.setTextColor(getPackageResource(context, "id", "pp_gcm_expand_title"), msg.getTitleColor());
		}
		
		if (msg.getContentColor() != null) {
			expanded.setTextColor(getPackageResource(context, "id", "pp_gcm_expand_content"), msg.getContentColor());
			expanded.setTextColor(getPackageResource(context, "id", "pp_gcm_expand_date"), msg.getContentColor());
		}
		noti.bigContentView = expanded;
	}
    
    private static String getResourcePrefix(Context context) {
    	return "android.resource://" + context.getPackageName() + "/";
    }

    /**
     * Looks up a resource id by type and name in this package; 0 means it was not found.
     */
    private static int getPackageResource(Context context, String type, String name) {
    	return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
    
    /**
     * Returns the application's manifest meta-data, or null if there is none or the lookup fails.
     */
    private static Bundle getApplicationMetaData(Context context) {
    	Bundle metaData = null;
    	try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = applicationInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// something went wrong
		}
		return metaData;
    }
    /**
     * Small icon id from the meta-data key, else from the drawable named gcm_notification_icon.
     * Bundle.getInt returns 0 for a missing key, and 0 is returned if neither source has the icon.
     */
    private static int getIcon(Context context) {
    	int id = 0;
    	Bundle metaData = getApplicationMetaData(context);
    	if (metaData != null) {
    		id = metaData.getInt(PP_PUSH_SMALL_ICON_KEY);
    	}
    	// if resource was not found in meta data resource, try to find resource with default name
    	if (id == 0) {
    		id = getPackageResource(context, "drawable", RESOURCE_SMALL_ICON);
    	}
    	return id;
    }

    /**
     * Same lookup order as getIcon, for the large icon, decoded to a Bitmap; null when no resource
     * is found.
     */
    private static Bitmap getLargeIcon(Context context) {
    	int id = 0;
    	Bundle metaData = getApplicationMetaData(context);
    	if (metaData != null) {
    		id = metaData.getInt(PP_PUSH_LARGE_ICON_KEY);
    	}
    	// if resource was not found in meta data resource, try to find resource with default name
    	if (id == 0) {
    		id = getPackageResource(context, "drawable", RESOURCE_LARGE_ICON);
    	}
    	return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
    }
    
    /**
     * Same lookup order, in the raw folder; null makes the callers fall back to the default sound.
     */
    private static Uri getSoundResourceUrl(Context context) {
    	int id = 0;
    	Bundle metaData = getApplicationMetaData(context);
    	if (metaData != null) {
    		id = metaData.getInt(PP_PUSH_SOUND_FILE_KEY);
    	}
    	// if resource was not found in meta data resource, try to find resource with default name
    	if (id == 0) {
    		id = getPackageResource(context, "raw", RESOURCE_SOUND_FILE);
    	}
    	return id != 0 ? Uri.parse(getResourcePrefix(context) + id) : null;
    }
    
	/**
	 * True when either the calling process or this app holds the permission.
	 */
	private static boolean checkPermision(Context context, String name) {
		return PackageManager.PERMISSION_GRANTED == context
				.checkCallingOrSelfPermission(name);
	}

	private static SharedPreferences getSharePreferences(Context context) {
		return context.getSharedPreferences("GCMIntentService", MODE_PRIVATE);
	}

	/**
	 * The context is not used; the name lives in a static field for the whole process.
	 */
	public static String getListenerName(Context context) {
		return mGameObject;
	}

	public static void setListnerName(Context context, String name) {
		mGameObject = name;
	}

	/**
	 * Started by the notification tap: routes by the type extra and finishes in the finally block
	 * on every path.
	 */
	public static class LauncherActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Log.v("LauncherActivity", "onCreate");
			try {
				if (this.getIntent() == null) { return; }

				Intent intent = this.getIntent();

				String type = intent.getStringExtra("type");
				String url = intent.getStringExtra("url");
				// Without a type, nothing opens and the counter is not reset.
				if (type == null || type.isEmpty()) {
					return;
				}

				// reset the notification sequence number once the app is launched
				GCMIntentService.mSeq.set(0);

				// Unknown types fall through and only finish the activity.
				if ("ad".equals(type)) {
					// we need an url
					if (url == null || url.isEmpty()) {
						return;
					}
					openUrl(url);
				} else if ("game".equals(type)) {
					Bundle extra = new Bundle();
					extra.putString("payload", intent.getStringExtra("extra_info"));
					// For "game", the url holds a package name; if it is not installed or has no
					// launcher activity, this app is launched with the payload.
					if (url != null && !url.isEmpty() && isInstalledPackage(url)
							&& getPackageManager().getLaunchIntentForPackage(url) != null) {
						openPackage(url, extra);
					} else {
						openPackage(this.getApplicationContext().getPackageName(), extra);
					}
				} else if ("gift".equals(type)) {
					openPackage(this.getApplicationContext().getPackageName());
				} else if ("fight".equals(type) || "alarm".equals(type)) {
					Bundle extra = new Bundle();
					// Both fight and alarm launch this app marked with execute_type "fight" and
					// the raw extra info.
					extra.putString("execute_type", "fight");
					extra.putString("extra_info", intent.getStringExtra("extra_info"));
					openPackage(this.getApplicationContext().getPackageName(), extra);
				}
			}
			finally {
				this.finish();
			}

		}

		private void openUrl(String url) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			marketIntent.setData(Uri.parse(url));
			startActivity(marketIntent);
		}

		private void openPackage(String packageName) {
			openPackage(packageName, null);
		}

		/**
		 * Starts the package's launcher activity; CLEAR_TOP removes activities above an instance
		 * of it that is already running, and the extras are attached when given.
		 */
		private void openPackage(String packageName, Bundle extra) {

			Intent intent = this.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (extra != null) {
				intent.putExtras(extra);
			}
			this.startActivity(intent);
		}

	    /**
	     * Scans the full list of installed applications in order and stops at the first matching
	     * package name.
	     */
	    private boolean isInstalledPackage(String packageName) {
	        boolean isInstalled = false;
	        PackageManager packageManager = this.getApplication().getPackageManager();
	        List<ApplicationInfo> packs = packageManager.getInstalledApplications(0); // default is 0
	        for(int i = 0 ; i < packs.size(); i++) {
	            ApplicationInfo p = packs.get(i);
	            if(packageName.equals(p.packageName)) {
	                isInstalled = true;
	                break;
	            }
	        }
	        return isInstalled;
	    }

	}

	/**
	 * Maps a registration result to the same event names that onRegistered and onError use.
	 */
	public static void fireRegistrationEvent(Context context, boolean succeed, String value) {
		String eventName = succeed ? "onRegisteredForPushNotifications" : "onFailedToRegisteredForPushNotifications";
		fireUnityEvent(context, eventName, value);
	}

	public static void fireUnityEvent(Context context, String event, String data) {
		String go = getListenerName(context);
		if (go.isEmpty() == false) {
			try {
				// UnsatisfiedLinkError is caught so the service keeps running when the Unity
				// native side is not loaded.
				UnityPlayer.UnitySendMessage(go, event, data);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
	}
}
