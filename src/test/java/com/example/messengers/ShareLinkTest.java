/*
 * Checks the two messenger share links. LineLink opens a VIEW intent on a form-encoded message
 * URL. WhatsAppLink wraps a plain-text SEND aimed at one package in a chooser. Each link reports
 * itself available only once the package manager can serve it.
 */
package com.example.messengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void lineLinkOpensTheEncodedMessageUrl() {
		LineLink link = LineLink.getLink(activity);
		// The text is "[title]", the message and the URL joined by CRLF, form-encoded as a whole.
		// Spaces become +, the brackets %5B and %5D, and CRLF %0D%0A. The Korean word becomes its
		// UTF-8 bytes.
		link.openLineLink(activity, "good luck 행운", "http://127.0.0.1/i?a=b", "Sea Star");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://line.naver.jp/R/msg/text/?%5BSea+Star%5D%0D%0Agood+luck+%ED%96%89%EC%9A%B4%0D%0A"
				+ "http%3A%2F%2F127.0.0.1%2Fi%3Fa%3Db", opened.getDataString());

		// The same link object is reused; with plain ASCII input only the brackets and line breaks
		// are escaped.
		link.openLineLink(activity, "again", "u", "A");
		assertEquals("http://line.naver.jp/R/msg/text/?%5BA%5D%0D%0Aagain%0D%0Au",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Availability depends on whether any activity resolves a VIEW intent on the message URL
		// prefix, and none does until one is registered.
		assertFalse(link.isAvailableIntent());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new android.content.pm.ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		line.activityInfo.name = "jp.naver.line.android.Share";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://line.naver.jp/R/msg/text/?")), line);
		assertTrue(link.isAvailableIntent());
	}

	@Test
	public void whatsAppLinkSharesTheTextThroughAChooser() {
		WhatsAppLink link = WhatsAppLink.getLink(activity);
		link.openWhatsAppLink(activity, "good luck", "http://127.0.0.1/i", "Sea Star");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("com.whatsapp", send.getPackage());
		// Here the same three parts are joined with CRLF but left unencoded.
		assertEquals("[Sea Star]\r\ngood luck\r\nhttp://127.0.0.1/i", send.getStringExtra(Intent.EXTRA_TEXT));

		// Availability follows whether the target package is installed.
		assertFalse(link.isAvailableIntent());
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(activity.getPackageManager()).installPackage(whatsApp);
		assertTrue(link.isAvailableIntent());
	}
}
