package com.brareno.pp_check.richview;

import android.text.Html;

/**
 * Turns the simple HTML of a push title, content or ticker into styled text.
 */
public class SimpleHtmlParser {

	public static CharSequence parse(String source) {
		return Html.fromHtml(source);
	}
}
