/*
 * JUnit tests, run under Robolectric, for GCMIntentParser. They cover choosing the title, content
 * and ticker by the default locale; parsing colours; reading defaults, vibration and light
 * patterns; and deciding when a message needs the extended format. Every test builds its messages
 * through parse. The tests that change the default locale rely on restoreLocale to undo the
 * change.
 */
package com.brareno.plusplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentParserTest {
	/**
	 * Captured when the test instance is created, before any test changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Every message gets type chat, and the parser is called with a null first argument.
	 */
	private static GCMIntentParser.Value parse(String fields) {
		return GCMIntentParser.parse(null, "{\"type\":\"chat\"," + fields + "}");
	}

	@Test
	public void titleAndContentFollowTheLocale() {
		Locale.setDefault(Locale.GERMANY);
		// For German, the DEU title and ticker are used, while the empty content.DEU falls back to
		// the plain content.
		GCMIntentParser.Value german = parse("\"title\":\"Hi\",\"content\":\"There\",\"title.DEU\":\"Hallo\","
				+ "\"content.DEU\":\"\",\"ticker.DEU\":\"Neu\"");
		assertEquals("Hallo", german.getTitle());
		assertEquals("There", german.getContent());
		assertEquals("Neu", german.getTicker());
		// Without any ticker field, the ticker equals the title.
		assertEquals("Hi", parse("\"title\":\"Hi\",\"content\":\"There\"").getTicker());

		String suffixed = "\"title.KOR\":\"K\",\"content.KOR\":\"k\",\"title.JPN\":\"J\",\"title.ZHO\":\"Z\","
				+ "\"title.ENG\":\"E\",\"content.ENG\":\"e\"";
		Locale.setDefault(Locale.KOREA);
		assertEquals("K", parse(suffixed).getTitle());
		assertEquals("k", parse(suffixed).getContent());
		// Japan has only a suffixed title here, so its content falls back to the ENG one. France
		// has no suffix of its own and takes the ENG title.
		Locale.setDefault(Locale.JAPAN);
		assertEquals("J", parse(suffixed).getTitle());
		assertEquals("e", parse(suffixed).getContent());
		Locale.setDefault(Locale.CHINA);
		assertEquals("Z", parse(suffixed).getTitle());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("E", parse(suffixed).getTitle());
		Locale.setDefault(Locale.US);
		// For an English locale, an ENG field wins over the plain field.
		assertEquals("Hello", parse("\"title\":\"Hi\",\"content\":\"There\",\"title.ENG\":\"Hello\"").getTitle());
	}

	@Test
	public void colours() {
		// Six hex digits get full alpha added and eight keep the given alpha; an empty string
		// gives null.
		assertEquals(Integer.valueOf(0xFFFF8000), GCMIntentParser.str2argb("#FF8000"));
		assertEquals(Integer.valueOf(0x80FF8000), GCMIntentParser.str2argb("#80FF8000"));
		assertNull(GCMIntentParser.str2argb(""));
	}

	@Test
	public void defaultsVibratesAndLights() {
		GCMIntentParser.Value value = parse("\"title\":\"a\",\"content\":\"b\",\"defaults\":\"sound|light\","
				+ "\"vibrates\":[100,250],\"lights\":\"FF0000,600,300\"");
		// The |-separated names are OR'd into a single flags value.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, value.getDefaults().intValue());
		assertArrayEquals(new long[] {100, 250}, value.getVibrates());
		// The lights string reads as colour, on time and off time, and no alpha is added to the
		// colour. A three-element vibration array yields null.
		assertArrayEquals(new int[] {0xFF0000, 600, 300}, value.getLights());
		assertNull(parse("\"title\":\"a\",\"content\":\"b\",\"vibrates\":[1,2,3]").getVibrates());
	}

	@Test
	public void extendedFormatIsChosenByMarkupColoursAndImages() {
		// A lone < is not treated as markup, but tags in either the title or the content switch to
		// the extended format.
		assertFalse(parse("\"title\":\"a < b\",\"content\":\"plain\"").isExtendedFormat());
		assertTrue(parse("\"title\":\"<b>a</b>\",\"content\":\"plain\"").isExtendedFormat());
		assertTrue(parse("\"title\":\"a\",\"content\":\"<i>b</i>\"").isExtendedFormat());
		// noti_bg_color switches to the extended format, while bg_color does not.
		assertTrue(parse("\"title\":\"a\",\"content\":\"b\",\"noti_bg_color\":\"#000000\"").isExtendedFormat());
		assertFalse(parse("\"title\":\"a\",\"content\":\"b\",\"bg_color\":\"#000000\"").isExtendedFormat());
	}
}
