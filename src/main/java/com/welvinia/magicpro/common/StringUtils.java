package com.welvinia.magicpro.common;

public class StringUtils {
	/**
	 * Removes every leading and trailing character that occurs in chars, e.g. strip("'AZ'", "'")
	 * gives "AZ".
	 */
	public static String strip(String text, String chars) {
		int start = 0;
		int end = text.length();
		while (start < end && chars.indexOf(text.charAt(start)) != -1) {
			start++;
		}
		// end > start stops once everything is stripped, so strip("''", "'") gives "".
		while (end > start && chars.indexOf(text.charAt(end - 1)) != -1) {
			end--;
		}
		return text.substring(start, end);
	}
}
