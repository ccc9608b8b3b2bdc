/*
 * Builds a share URL for a messaging service and opens it with an ACTION_VIEW intent. The text is
 * the app name in brackets, a CRLF, the message, a CRLF and the link, each URL-encoded as UTF-8
 * and appended to the base URL. The URL being built is kept in params, which openLineLink resets
 * on every call. isAvailableIntent checks whether any default activity resolves that base URL.
 */
package com.example.messengers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

public class LineLink {
	private static LineLink lineLink;
	private Context context;
	private String params;
	
	private static String LineLinkURLBaseString = "http://line.naver.jp/R/msg/text/?";
	private static Charset LineLinkCharset = Charset.forName("UTF-8");
	private static String LineLinkEncoding = LineLinkCharset.name();
	private static String LineEncoding = "UTF-8";
	static {
	    lineLink = null;
	}

	private LineLink(Context context) {
		this.context = context;
		this.params = this.getBaseLineLinkUrl();
	}

	/**
	 * lineLink is only ever set to null, so each call returns a new LineLink bound to the given
	 * context.
	 */
	public static LineLink getLink(Context context) {
		if (lineLink != null) {
			return lineLink;
		}
		return new LineLink(context);
	}

	private void openLineLink(Activity activity, String params) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
		activity.startActivity(intent);
	}

	public void openLineLink(Activity activity, String msg, String url,
			String appName) {


		try {
			// Both charsets are UTF-8, so the message is encoded and decoded with the same
			// charset, which leaves well-formed text as it was.
			if (LineLinkCharset.equals(Charset.forName(LineEncoding))) {
				msg = new String(msg.getBytes(LineEncoding), LineLinkEncoding);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Resets params to the base URL so text from an earlier call on this instance is not
		// carried over.
		this.params = this.getBaseLineLinkUrl();
		String appName_buf = "[" + appName + "]";
		
		// Each piece is encoded separately: CRLF becomes %0D%0A and spaces become +. For example,
		// appName "Pp" adds %5BPp%5D.
		appendParam(appName_buf);
		appendParam("\r\n");
		appendParam(msg);
		appendParam("\r\n");
		appendParam(url);

		this.openLineLink(activity, this.params);
		return;
	}

	/**
	 * True only if some default activity answers ACTION_VIEW with the base URL as data.
	 */
	public boolean isAvailableIntent() {
		Uri LineLinkTestUri = Uri.parse(LineLinkURLBaseString);
		final Intent intent = new Intent(Intent.ACTION_VIEW, LineLinkTestUri);
		List<ResolveInfo> handleInfos = context.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		if (handleInfos != null) {
			return (handleInfos.size() > 0);
		}
		return false;
	}

	private void appendParam(String param) {
		try {
			// If encoding fails, the error is printed and that piece is left out of the URL.
			String encodeParam = URLEncoder.encode(param, LineLinkEncoding);
			this.params += encodeParam;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return;
	}

	private String getBaseLineLinkUrl() {
		return LineLinkURLBaseString;
	}
	
}
