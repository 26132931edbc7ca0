/*
 * Static string helpers that split text on a literal separator and cut a URI after its last slash;
 * null input gives null.
 */
package org.sylelin.sample.util;

import java.util.ArrayList;

public class TextUtil {

	public static String[] split(final String text, final String separator) {

		if (text == null) {
			return null;
		}

		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int pos;

		while ((pos = text.indexOf(separator, start)) != -1) {
			parts.add(text.substring(start, pos));
			start = pos + separator.length();
		}
		// The text after the last separator is always added, so "a,b," split on "," gives "a", "b"
		// and "".
		parts.add(text.substring(start));

		return parts.toArray(new String[parts.size()]);
	}

	public static String getURLPrefix(final String uri) {

		if (uri == null) {
			return null;
		}

		// For "/shop/order/notify", the last slash is at index 11, so the result is
		// "/shop/order/"; with no slash, -1 + 1 gives an empty string.
		return uri.substring(0, uri.lastIndexOf('/') + 1);
	}
}
