/*
 * Stand-in for the outside commons library, which no registry serves: replaces ${name}
 * variables in a text, handed on to commons-text. Unknown names stay as written.
 */
package com.cyderex.commons.base;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public final class StringReplacer {

	private final Map<String, String> vars = new HashMap<String, String>();
	private final StringSubstitutor substitutor = new StringSubstitutor(vars, "${", "}");

	private StringReplacer() {
	}

	public static StringReplacer withDefaultDelimiters() {
		return new StringReplacer();
	}

	public StringReplacer var(String name, String value) {
		vars.put(name, value);
		return this;
	}

	public String replace(String text) {
		return substitutor.replace(text);
	}
}
