/*
 * Shares text through the messaging app with the package named in the intent. openWhatsAppLink
 * joins the app name in brackets, the message and the link with CRLFs and sends them as plain-text
 * EXTRA_TEXT. It uses an ACTION_SEND intent limited to that package and wrapped in a chooser.
 * isAvailableIntent reports whether that package is installed.
 */
package com.example.messengers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class WhatsAppLink {
	private static WhatsAppLink whatsappLink ;
	private Context context;
	private String params;
	
	private static Charset WhatsAppLinkCharset = Charset.forName("UTF-8");
	private static String WhatsAppLinkEncoding = WhatsAppLinkCharset.name();
	private static String WhatsAppEncoding = "UTF-8";
	static {
	    whatsappLink = null;
	}

	private WhatsAppLink(Context context) {
		this.context = context;
	}

	/**
	 * whatsappLink is only ever set to null, so each call returns a new instance bound to the
	 * given context.
	 */
	public static WhatsAppLink getLink(Context context) {
		if (whatsappLink != null) {
			return whatsappLink;
		}
		return new WhatsAppLink(context);
	}
	
	public boolean isAvailableIntent() {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed;
	    try
	    {
	      // getPackageInfo throws NameNotFoundException when the package is not installed; that
	      // exception is the only not-installed signal used.
	      pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
	      app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	      app_installed = false;
	    }

	    return app_installed;
	}

	private void openWhatsAppLink(Activity activity, String params) {
		Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
		whatsappIntent.setType("text/plain");
		whatsappIntent.setPackage("com.whatsapp");
		whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, params);

		// Starts a chooser titled "Share with" around the package-limited intent instead of
		// starting the intent directly.
		activity.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
		
	}

	public void openWhatsAppLink(Activity activity, String msg, String url,
			String appName) {

		try {
			if (WhatsAppLinkCharset.equals(Charset.forName(WhatsAppEncoding))) {
				msg = new String(msg.getBytes(WhatsAppEncoding), WhatsAppLinkEncoding);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Nothing is URL-encoded because the text travels as an intent extra. For example, appName
		// "Pp", msg "Hi" and url "u" give "[Pp]\r\nHi\r\nu".
		String whatstAppMessage = "[" + appName + "]\r\n"+msg +"\r\n"+url;

		this.openWhatsAppLink(activity, whatstAppMessage);
		return;
	}



	
}
