/*
 * Turns a JSON push payload into a Value object that notification code reads. parse builds the
 * Value, picks the title, content and ticker for the device language, and converts colors, default
 * flags, vibration pattern and light settings into int and long forms. A JSONException is only
 * printed: parse then returns null if the text was not JSON at all, or else the Value filled up to
 * the failing key. Value loads its images lazily through the ImageFetcher given to parse and marks
 * each RecyclingBitmapDrawable as displayed; dispose clears that mark, so call it once the images
 * are no longer shown.
 */
package com.brareno.plusplus;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brareno.pp_check.bitmaps.ImageFetcher;
import com.brareno.pp_check.bitmaps.RecyclingBitmapDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentParser {
	/*
{
	type : ad, game, gift, fight, alarm, chat, topic, broadcast,
	title : "타이틀",
	title.XXX : "타이틀_XXX",
	content : "내용",
	content.XXX : "내용_XXX",
	url : "http://",
	noti_icon : "http://",
	local_time : "",
	title_color : "#RRGGBB",
	content_color : "#RRGGBB",
	bg_color : "#RRGGBB",
	noti_bg_color : "#RRGGBB",
	noti_bg_image_url : "http://",
	bg_top_image_url : "http://",
	bg_bottom_image_url : "http://",
	priority : 1,
	ongoing : true,
	auto_cancel : true,
	only_alert_once : true,
	defaults : "sound|vibrate|light",
	vibrates : [ value, value ],
	lights : "RRGGBB,600,600",
	app_push_id : "",
	extra_info : "",
}
	 */
	public static final String TYPE 				= "type";
	/**
	 * Accepted values of the type key; getTypeId maps each one to the matching TYPE_ID_ constant
	 * below.
	 */
	public static final String TYPE_AD 				= "ad";
	public static final String TYPE_GAME 			= "game";
	public static final String TYPE_GIFT 			= "gift";
	public static final String TYPE_FIGHT 			= "fight";
	public static final String TYPE_ALARM 			= "alarm";
	public static final String TYPE_CHAT 			= "chat";
	public static final String TYPE_TOPIC 			= "topic";
	public static final String TYPE_BROADCAST		= "broadcast";
	
	public static final String TITLE				= "title";
	/**
	 * Fixed locale keys, used only when the payload has no plain title key; the suffix is an
	 * upper-case three-letter ISO 639-2 language code.
	 */
	public static final String TITLE_ZHO			= "title.ZHO";
	public static final String TITLE_ENG			= "title.ENG";
	public static final String TITLE_KOR			= "title.KOR";
	public static final String TITLE_JPN			= "title.JPN";
	public static final String CONTENT 				= "content";
	public static final String CONTENT_ZHO 			= "content.ZHO";
	public static final String CONTENT_ENG 			= "content.ENG";
	public static final String CONTENT_KOR 			= "content.KOR";
	public static final String CONTENT_JPN 			= "content.JPN";
	public static final String URL 					= "url";
	public static final String NOTI_ICON 			= "noti_icon";
	/**
	 * Kept as the raw payload string; nothing here parses it as a time.
	 */
	public static final String LOCAL_TIME 			= "local_time";
	public static final String TITLE_COLOR 			= "title_color";
	public static final String CONTENT_COLOR 		= "content_color";
	public static final String BG_COLOR 			= "bg_color";
	public static final String NOTI_BG_COLOR 		= "noti_bg_color";
	public static final String NOTI_BG_IMAGE_URL 	= "noti_bg_image_url";
	public static final String BG_TOP_IMAGE_URL 	= "bg_top_image_url";
	public static final String BG_BOTTOM_IMAGE_URL 	= "bg_bottom_image_url";
	public static final String PRIORITY 			= "priority";
	public static final String ONGOING 				= "ongoing";
	public static final String AUTO_CANCEL 			= "auto_cancel";
	public static final String ONLY_ALERT_ONCE 		= "only_alert_once";
	public static final String DEFAULTS 			= "defaults";
	public static final String VIBRATES 			= "vibrates";
	public static final String LIGHTS 				= "lights";
	public static final String APP_PUSH_ID 			= "app_push_id";
	public static final String EXTRA_INFO 			= "extra_info";

	/**
	 * Not in the payload sketch above; ticker and its language variant are read only when the
	 * plain title key is present.
	 */
	public static final String TICKER 				= "ticker";
	
	/**
	 * Tokens matched inside the pipe-separated defaults string; any other token is ignored.
	 */
	public static final String SOUND				= "sound";
	public static final String VIBRATE				= "vibrate";
	public static final String LIGHT				= "light";

	/**
	 * `type`의 `Enum` 값에 대응하는 값
	 */
	public static final int TYPE_ID_AD 			= 1;
	/**
	 * Numbers returned by getTypeId; 0 is reserved for an unknown or missing type.
	 */
	public static final int TYPE_ID_GAME 		= 2;
	public static final int TYPE_ID_GIFT 		= 3;
	public static final int TYPE_ID_FIGHT 		= 4;
	public static final int TYPE_ID_ALARM 		= 5;
	public static final int TYPE_ID_CHAT 		= 6;
	public static final int TYPE_ID_TOPIC 		= 7;
	public static final int TYPE_ID_BROADCAST 	= 8;


	/**
	 * Returns null only when message is not valid JSON. A missing type, or a key whose value has
	 * the wrong JSON type, throws JSONException; parsing stops at that key and the Value filled so
	 * far is returned.
	 */
	public static Value parse(ImageFetcher imageFetcher, String message) {
		Value value = null;
		
		try {
			JSONObject jsonMessage = new JSONObject(message);
			// Value is an inner, non-static class, so a throwaway outer instance is needed to
			// construct it.
			value = new GCMIntentParser().new Value(imageFetcher);

			// type is mandatory: getString throws JSONException when it is absent, and parsing
			// ends here.
			value.mType = jsonMessage.getString(GCMIntentParser.TYPE);
			
			// 지역 설정값에 따라서 알럿메시지 표시를 위해 파싱
			boolean isPut = validItem(jsonMessage, TITLE);
			// When a plain title key exists, the device language picks the keys tried first. For
			// example, a Korean locale gives the suffix KOR, so title.KOR, content.KOR and
			// ticker.KOR are read before the plain keys.
			if (isPut) {
				Locale  locale = Locale.getDefault();
				// getISO3Language is lower case, so it is upper-cased with ENGLISH rules. This
				// matches keys like title.KOR even on devices whose own case rules differ, such as
				// a Turkish locale.
				String locaStringTITLE	= TITLE + "." + locale.getISO3Language().toUpperCase(Locale.ENGLISH);
				String locaStringCONTENT	= CONTENT + "." + locale.getISO3Language().toUpperCase(Locale.ENGLISH);
				String locaStringTICKER	= TICKER + "." + locale.getISO3Language().toUpperCase(Locale.ENGLISH);

				if(validItem(jsonMessage,locaStringTITLE)){
					value.mTitle = jsonMessage.getString(locaStringTITLE);
				}
				if(validItem(jsonMessage,locaStringCONTENT)){
					value.mContent = jsonMessage.getString(locaStringCONTENT);
				}
				if(validItem(jsonMessage,locaStringTICKER)){
					value.mTicker = jsonMessage.getString(locaStringTICKER);
				}

				// A missing or empty localized string falls back to the plain key; content must
				// then exist, or getString throws and parsing stops.
				if (value.mTitle == null || value.mTitle.isEmpty()) {
					value.mTitle = jsonMessage.getString(TITLE);
				}
				if (value.mContent == null || value.mContent.isEmpty()) {
					value.mContent = jsonMessage.getString(CONTENT);
				}
				// The ticker stays null when neither key exists, so getTicker returns the title
				// instead.
				if(value.mTicker == null || value.mTicker.isEmpty()){
					if(validItem(jsonMessage, TICKER)){
						value.mTicker = jsonMessage.getString(TICKER);
					}else{
						value.mTicker = null;
					}
				}
			}else{ //asis
				// Without a plain title, only four exact locales get a localized lookup, matched
				// on language and country. For example, ko_KR matches but ko alone or ko_US does
				// not, and those go straight to the ENG fallback below.
				Locale  locale = Locale.getDefault();
				if(Locale.KOREA.equals(locale)){
					if(validItem(jsonMessage,TITLE_KOR)){
						value.mTitle = jsonMessage.getString(TITLE_KOR);
					}
					if(validItem(jsonMessage,CONTENT_KOR)){
						value.mContent = jsonMessage.getString(CONTENT_KOR);
					}
				}else if(Locale.JAPAN.equals(locale)){
					if(validItem(jsonMessage,TITLE_JPN)){
						value.mTitle = jsonMessage.getString(TITLE_JPN);
					}
					if(validItem(jsonMessage,CONTENT_JPN)){
						value.mContent = jsonMessage.getString(CONTENT_JPN);
					}
				}else if(Locale.CHINA.equals(locale)){
					if(validItem(jsonMessage,TITLE_ZHO)){
						value.mTitle = jsonMessage.getString(TITLE_ZHO);
					}
					if(validItem(jsonMessage,CONTENT_ZHO)){
						value.mContent = jsonMessage.getString(CONTENT_ZHO);
					}
				}else if(Locale.US.equals(locale)){
					if(validItem(jsonMessage,TITLE_ENG)){
						value.mTitle = jsonMessage.getString(TITLE_ENG);
					}
					if(validItem(jsonMessage,CONTENT_ENG)){
						value.mContent = jsonMessage.getString(CONTENT_ENG);
					}
				}

				// Only null triggers the ENG fallback here, unlike the isEmpty check in the other
				// branch, so an empty localized string is kept.
				if(value.mTitle == null){
					if(validItem(jsonMessage,TITLE_ENG)){
						value.mTitle = jsonMessage.getString(TITLE_ENG);
					}
				}
				if(value.mContent == null){
					if(validItem(jsonMessage,CONTENT_ENG)){
						value.mContent = jsonMessage.getString(CONTENT_ENG);
					}
				}
			}
			

			// Each optional key is read only when validItem passes, so an absent or JSON-null key
			// leaves its field null and callers can tell "not sent" apart from false or 0.
			if (validItem(jsonMessage, GCMIntentParser.URL)) {
				value.mUrl = jsonMessage.getString(URL);
			}

			if (validItem(jsonMessage, GCMIntentParser.NOTI_ICON)) {
				value.mIcon = jsonMessage.getString(NOTI_ICON);
			}

			if (validItem(jsonMessage, GCMIntentParser.LOCAL_TIME)) {
				value.mLocalTime = jsonMessage.getString(LOCAL_TIME);
			}

			if (validItem(jsonMessage, GCMIntentParser.TITLE_COLOR)) {
				// Color strings become ARGB integers through str2argb; see that method for the
				// accepted forms.
				value.mTitleColor = str2argb(jsonMessage.getString(TITLE_COLOR));
			}

			if (validItem(jsonMessage, GCMIntentParser.CONTENT_COLOR)) {
				value.mContentColor = str2argb(jsonMessage.getString(CONTENT_COLOR));
			}

			if (validItem(jsonMessage, GCMIntentParser.BG_COLOR)) {
				value.mBgColor = str2argb(jsonMessage.getString(BG_COLOR));
			}

			if (validItem(jsonMessage, GCMIntentParser.NOTI_BG_COLOR)) {
				value.mNotiBgColor = str2argb(jsonMessage.getString(NOTI_BG_COLOR));
			}

			if (validItem(jsonMessage, GCMIntentParser.NOTI_BG_IMAGE_URL)) {
				value.mNotiBgImageUrl = jsonMessage.getString(NOTI_BG_IMAGE_URL);
			}

			if (validItem(jsonMessage, GCMIntentParser.BG_TOP_IMAGE_URL)) {
				value.mBgTopImageUrl = jsonMessage.getString(BG_TOP_IMAGE_URL);
			}

			if (validItem(jsonMessage, GCMIntentParser.BG_BOTTOM_IMAGE_URL)) {
				value.mBgBottomImageUrl = jsonMessage.getString(BG_BOTTOM_IMAGE_URL);
			}

			if (validItem(jsonMessage, GCMIntentParser.PRIORITY)) {
				// getInt also accepts a numeric string such as "1"; any other text throws and
				// stops parsing.
				value.mPriority = jsonMessage.getInt(PRIORITY);
			}

			if (validItem(jsonMessage, GCMIntentParser.ONGOING)) {
				// getBoolean accepts true and false or the strings "true" and "false" in any case;
				// anything else throws.
				value.mOngoing = jsonMessage.getBoolean(ONGOING);
			}

			if (validItem(jsonMessage, GCMIntentParser.AUTO_CANCEL)) {
				value.mAutoCancel = jsonMessage.getBoolean(AUTO_CANCEL);
			}

			if (validItem(jsonMessage, GCMIntentParser.ONLY_ALERT_ONCE)) {
				value.mOnlyAlertOnce = jsonMessage.getBoolean(ONLY_ALERT_ONCE);
			}

			if (validItem(jsonMessage, GCMIntentParser.DEFAULTS)) {
				value.mDefaults = parseDefaults(jsonMessage.getString(DEFAULTS));
			}
			
			if (validItem(jsonMessage, GCMIntentParser.VIBRATES)) {
				// vibrates must be a JSON array; any length other than two leaves mVibrates null.
				value.mVibrates = parseVibrates(jsonMessage.getJSONArray(VIBRATES));
			}

			if (validItem(jsonMessage, GCMIntentParser.LIGHTS)) {
				value.mLights = parseLights(jsonMessage.getString(LIGHTS));
			}

			if (validItem(jsonMessage, GCMIntentParser.APP_PUSH_ID)) {
				value.mAppPushId = jsonMessage.getString(APP_PUSH_ID);
			}

			if (validItem(jsonMessage, GCMIntentParser.EXTRA_INFO)) {
				value.mExtraInfo = jsonMessage.getString(EXTRA_INFO);
			}

			// Set to the parse time in milliseconds since the epoch, independent of local_time in
			// the payload.
			value.mTimestamp = new Date().getTime();

			//string html output
			boolean extended;
			// Extended format is first set by HTML-looking text, meaning a string that contains
			// both '<' and '</'. For example, the title "<b>Hi</b>" qualifies, but "a < b" does
			// not; the title is checked first, then the content.
			extended = value.mTitle.contains("<");
			if(extended == true && value.mTitle.contains("</"))
				extended = true;
			else if (value.mContent.contains("<") && value.mContent.contains("</"))
				extended = true;
			else
				extended = false;
			value.mExtendedFormat=extended;

			// When the text is plain, a custom icon, title or content color, notification
			// background color or notification background image also switches on extended format.
			// bg_color and the top and bottom images do not.
			if (value.mExtendedFormat == false) {
				value.mExtendedFormat = value.mIcon != null
                        || (value.mTitleColor != null
                        || (value.mContentColor != null
                        || (value.mNotiBgColor != null
                        || value.mNotiBgImageUrl != null)));
			}
		} catch (JSONException e) {
			// The error is only printed, so the caller must handle both a null result and a partly
			// filled one.
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Reads hex pairs left to right into an int that starts with alpha 0xFF. For example,
	 * "#336699" gives 0xFF33, then 0xFF3366, then 0xFF336699. Each pair shifts the result left by
	 * 8 bits, so an eight-digit AARRGGBB string pushes the initial FF out and keeps its own alpha.
	 * An odd number of digits makes substring throw on the last single digit.
	 */
	public static Integer str2argb(String color) {
		if (color == null || color.isEmpty()) {
			return null;
		}

		if (color.startsWith("#")) {
			color = color.substring(1);
		}

		int NUM = 2, OFFSET = 8, MASK = 0xFF, r = 0xFF;
		while (!color.isEmpty()) {
			String s = color.substring(0, NUM);
			r = (r << OFFSET) | (Integer.parseInt(s, 16) & MASK);
			color = color.substring(NUM);
		}
		return Integer.valueOf(r);
	}
	// default 값은 하나일수도 있다. "|" 가 있으면 둘 이상일 수도 있다.
	private static Integer parseDefaults(String defaults) {
		// Matching is exact and case-sensitive, and unknown tokens add nothing. For example,
		// "sound|vibrate" gives DEFAULT_SOUND | DEFAULT_VIBRATE, while "Sound" or " sound" gives
		// 0.
		if (defaults == null) {
			return null;
		}

		int r = 0;
		// split takes a regular expression, so the pipe is escaped to be matched literally.
		String[] parts = defaults.split("\\|");
		for (String s : parts) {
			if (s.equals(VIBRATE)) {
				r |= Notification.DEFAULT_VIBRATE;
			} else if (s.equals(SOUND)) {
				r |= Notification.DEFAULT_SOUND;
			} else if (s.equals(LIGHT)) {
				r |= Notification.DEFAULT_LIGHTS;
			}
		}
		return Integer.valueOf(r);
	}

	// `vibrates` 는 항상 2개의 값을 가짐.
	private static long[] parseVibrates(JSONArray value) throws JSONException {
		// Only a two-element array is converted; for example, [0, 500] becomes {0, 500}. getLong
		// throws on an entry that is not numeric.
		if (value.length() == 2) {
			List<Long> parts = new ArrayList<Long>();
			for (int i = 0; i < value.length(); i++) {
				parts.add(value.getLong(i));
			}

			long[] r = new long[parts.size()];
			for (int i = 0; i < parts.size(); i++) {
				r[i] = parts.get(i);
			}

			return r;
		}

		return null;
	}

	private static int[] parseLights(String value) {
		// Splits "RRGGBB,on,off", reading the first part as hex and the others as decimal. For
		// example, "FF0000,600,600" gives {0xFF0000, 600, 600}. Extra parts are ignored, missing
		// ones stay 0, and the color carries no alpha byte.
		int[] base = new int[]{16, 10, 10};
		int[] r = new int[3];

		String[] parts = value.split(",");
		for (int i = 0; i < parts.length && i < r.length; i++) {
			r[i] = Integer.parseInt(parts[i], base[i]);
		}
		return r;
	}
	
	/**
	 * A key counts only if it exists and is not JSON null, so "url": null is treated like an
	 * absent url.
	 */
	private static boolean validItem(JSONObject obj, String key) {
		return obj.has(key) && !obj.isNull(key);
	}

	/**
	 * Holds one parsed payload. Boxed fields stay null when their key was not sent. Image fields
	 * are loaded on first request and cached until dispose.
	 */
	public class Value {
		private String mType;
		private String mTitle;
		private String mContent;
		private String mUrl;
		private String mIcon;
		private Integer mTitleColor;
		private Integer mContentColor;
		private Integer mBgColor;
		private Integer mNotiBgColor;
		private String mNotiBgImageUrl;
		private String mBgTopImageUrl;
		private String mBgBottomImageUrl;
		private Integer mPriority;
		private Boolean mOngoing;
		private Boolean mAutoCancel;
		private Boolean mOnlyAlertOnce;
		private Integer mDefaults;
		private long[] mVibrates;
		private int[] mLights;
		private String mAppPushId;
		private String mExtraInfo;
		private String mTicker;

		/**
		 * Set by parse from the HTML check and the styling fields; it is not read from the
		 * payload.
		 */
		private boolean mExtendedFormat;

		private long mTimestamp;

		// for contents with drawable form
		private ImageFetcher mImageFetcher;
		/**
		 * Each of these is filled on the first call to its getter and keeps its displayed mark
		 * until dispose.
		 */
		private BitmapDrawable mIconImage;
		private BitmapDrawable mNotiBgImage;
		private BitmapDrawable mBgTopImage;
		private BitmapDrawable mBgBottomImage;
		private BitmapDrawable mBmpNotiBackground;

		private String mLocalTime;

		public Value(ImageFetcher imageFetcher) {
			mImageFetcher = imageFetcher;
		}

		public String getType() {
			return mType;
		}

		/**
		 * Exact, case-sensitive comparison; a null or unrecognized type returns 0.
		 */
		public int getTypeId() {
			if (TYPE_AD.equals(mType)) {
				return TYPE_ID_AD;
			} else if (TYPE_GAME.equals(mType)) {
				return TYPE_ID_GAME;
			} else if (TYPE_GIFT.equals(mType)) {
				return TYPE_ID_GIFT;
			} else if (TYPE_FIGHT.equals(mType)) {
				return TYPE_ID_FIGHT;
			} else if (TYPE_ALARM.equals(mType)) {
				return TYPE_ID_ALARM;
			} else if (TYPE_CHAT.equals(mType)) {
				return TYPE_ID_CHAT;
			} else if (TYPE_TOPIC.equals(mType)) {
				return TYPE_ID_TOPIC;
			} else if (TYPE_BROADCAST.equals(mType)) {
				return TYPE_ID_BROADCAST;
			} else {
				return 0;
			}
		}

		public String getTitle() {
			return mTitle;
		}

		public String getContent() {
			return mContent;
		}

		public String getTicker() {
			// Falls back to the title when no ticker key was found.
			return mTicker != null ? mTicker : mTitle;
		}

		public String getLocalTime(){
			return mLocalTime;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getIcon() {
			return mIcon;
		}

		public BitmapDrawable getIconImage() {
			// Fetches inline on the caller's thread on the first call and caches the result. A
			// fetch that yields null is retried on the next call.
			if (mIcon != null && mIconImage == null) {
				mIconImage = createCachedBitmapDrawable(mIcon);
			}
			return mIconImage;
		}

		public Integer getTitleColor() {
			return mTitleColor;
		}

		public Integer getContentColor() {
			return mContentColor;
		}

		public Integer getBgColor() {
			return mBgColor;
		}

		public Integer getNotiBgColor() {
			return mNotiBgColor;
		}

		public String getNotiBgImageUrl() {
			return mNotiBgImageUrl;
		}

		public BitmapDrawable getNotiBgImage() {
			// Same lazy, cached loading as getIconImage, for the notification background URL.
			if (mNotiBgImageUrl != null && mNotiBgImage == null) {
				mNotiBgImage = createCachedBitmapDrawable(mNotiBgImageUrl);
			}
			return mNotiBgImage;
		}

		public String getBgTopImageUrl() {
			return mBgTopImageUrl;
		}

		public BitmapDrawable getBgTopImage() {
			// Same lazy, cached loading as getIconImage, for the top background URL.
			if (mBgTopImageUrl != null && mBgTopImage == null) {
				mBgTopImage = createCachedBitmapDrawable(mBgTopImageUrl);
			}
			return mBgTopImage;
		}

		public String getBgBottomImageUrl() {
			return mBgBottomImageUrl;
		}

		public BitmapDrawable getBgBottomImage() {
			// Same lazy, cached loading as getIconImage, for the bottom background URL.
			if (mBgBottomImageUrl != null && mBgBottomImage == null) {
				mBgBottomImage = createCachedBitmapDrawable(mBgBottomImageUrl);
			}
			return mBgBottomImage;
		}

		/**
		 * These boxed getters return null when the payload did not contain the key.
		 */
		public Integer getPriority() {
			return mPriority;
		}

		public Boolean getOngoing() {
			return mOngoing;
		}

		public Boolean getAutoCancel() {
			return mAutoCancel;
		}

		public Boolean getOnlyAlertOnce() {
			return mOnlyAlertOnce;
		}

		public Integer getDefaults() {
			return mDefaults;
		}

		public long[] getVibrates() {
			return mVibrates;
		}

		public int[] getLights() {
			return mLights;
		}

		public String getAppPushId() {
			return mAppPushId;
		}

		public String getExtraInfo() {
			return mExtraInfo;
		}

		public boolean isExtendedFormat() {
			return mExtendedFormat;
		}

		public long getTimestamp() {
			return mTimestamp;
		}

		/**
		 * Clears the displayed flag on the cached icon and background drawables. Call it once the
		 * notification no longer uses them.
		 */
		public void dispose() {
			// Only drawables that were actually loaded are unmarked. Fields are not cleared, so a
			// getter called after dispose returns the same drawable without marking it displayed
			// again.
			if (mIconImage != null) {
				notifyDrawable(mIconImage, false);
			}
			if (mBmpNotiBackground != null) {
				notifyDrawable(mBmpNotiBackground, false);
			}
			if (mNotiBgImage != null) {
				notifyDrawable(mNotiBgImage, false);
			}
			if (mBgTopImage != null) {
				notifyDrawable(mBgTopImage, false);
			}
			if (mBgBottomImage != null) {
				notifyDrawable(mBgBottomImage, false);
			}
		}

		private BitmapDrawable createCachedBitmapDrawable(String url) {
			// Marks the fetched drawable as displayed; dispose later clears the same flag.
			BitmapDrawable drawable = mImageFetcher.loadBitmapDrawableSync(url);
			notifyDrawable(drawable, true);
			return drawable;
		}

		private void notifyDrawable(Drawable drawable, boolean isDisplayed) {
			// Only a RecyclingBitmapDrawable tracks display state; other drawables and null are
			// left untouched.
			if (drawable instanceof RecyclingBitmapDrawable) {
				((RecyclingBitmapDrawable)drawable).setIsDisplayed(isDisplayed);
			}
		}
	}
}
