/*
 * Stand-in for the outside commons library, which no registry serves: the string helpers the
 * library calls, handed on to commons-lang3.
 */
package com.cyderex.commons.base;

import org.apache.commons.lang3.StringUtils;

public final class Strings2 {

	private Strings2() {
	}

	public static boolean isBlank(CharSequence text) {
		return StringUtils.isBlank(text);
	}

	public static <T extends CharSequence> T defaultIfEmpty(T text, T defaultText) {
		return StringUtils.defaultIfEmpty(text, defaultText);
	}

	public static String substringBeforeLast(String text, String separator) {
		return StringUtils.substringBeforeLast(text, separator);
	}

	public static String substringAfterLast(String text, String separator) {
		return StringUtils.substringAfterLast(text, separator);
	}
}
