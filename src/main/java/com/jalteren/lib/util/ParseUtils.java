/*
 * Parses text as an int, returning defVal for null or malformed input.
 */
package com.jalteren.lib.util;

public class ParseUtils {

	public static int parseIntSafe(String s, int defVal) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// ignore
		}

		return defVal;
	}
}
