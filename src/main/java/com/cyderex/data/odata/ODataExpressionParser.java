package com.cyderex.data.odata;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an OData filter expression into tokens, each keeping its exact text, so that the
 * tokens joined give the filter back.
 */
public final class ODataExpressionParser {

	public static final class Token {
		public final TokenType type;
		public final String value;

		Token(TokenType type, String value) {
			this.type = type;
			this.value = value;
		}

		@Override
		public String toString() {
			return type + "(" + value + ")";
		}
	}

	private ODataExpressionParser() {
	}

	/**
	 * Whitespace runs, parentheses, commas, words (paths, operators, functions, null), numbers,
	 * 'quoted strings' and [arrays] each give one token; anything else is UNKNOWN. Null or empty
	 * text gives no token.
	 */
	public static List<Token> tokenize(String text) {
		List<Token> tokens = new ArrayList<Token>();
		int length = text == null ? 0 : text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			int end = i + 1;
			TokenType type;
			if (Character.isWhitespace(c)) {
				type = TokenType.WHITESPACE;
				while (end < length && Character.isWhitespace(text.charAt(end))) end++;
			} else if (c == '(') {
				type = TokenType.OPENPAREN;
			} else if (c == ')') {
				type = TokenType.CLOSEPAREN;
			} else if (c == ',') {
				type = TokenType.SYMBOL;
			} else if (c == '\'' || c == '[') {
				int close = text.indexOf(c == '\'' ? '\'' : ']', end);
				type = close < 0 ? TokenType.UNKNOWN : c == '\'' ? TokenType.QUOTED_STRING : TokenType.ARRAY;
				end = close < 0 ? length : close + 1;
			} else if (Character.isDigit(c)) {
				type = TokenType.NUMBER;
				while (end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) end++;
			} else if (isWordChar(c)) {
				type = TokenType.WORD;
				while (end < length && (isWordChar(text.charAt(end)) || Character.isDigit(text.charAt(end)))) end++;
			} else {
				type = TokenType.UNKNOWN;
			}
			tokens.add(new Token(type, text.substring(i, end)));
			i = end;
		}
		return tokens;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetter(c) || c == '_' || c == '.' || c == '$';
	}
}
