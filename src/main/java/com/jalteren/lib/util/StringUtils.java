package com.jalteren.lib.util;

public class StringUtils {

	/**
	 * True for any non-null text with at least one character. The text is not trimmed, so "   "
	 * is valid.
	 */
	public static boolean isStringValid(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Puts escapeChar before every character of s that occurs in toEscape, e.g. ("O'Neil", "'",
	 * '\'') gives "O''Neil" for an SQL string literal.
	 */
	public static String escapeString(String s, String toEscape, char escapeChar) {
		final StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (toEscape.indexOf(c) >= 0)
				sb.append(escapeChar);
			sb.append(c);
		}
		return sb.toString();
	}
}
