package com.cyderex.data.odata;

/**
 * Types of the tokens produced when parsing an OData filter expression.
 */
public enum TokenType {
	/**
	 * ODataQuery rejects any UNKNOWN token with a DataException.
	 */
	UNKNOWN, WHITESPACE, QUOTED_STRING, WORD, SYMBOL, NUMBER, OPENPAREN, CLOSEPAREN, EXPRESSION, ARRAY;
}
